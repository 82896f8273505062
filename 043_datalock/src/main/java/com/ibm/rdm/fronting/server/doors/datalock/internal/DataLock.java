package com.ibm.rdm.fronting.server.doors.datalock.internal;

import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DOORS;
import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DublinCore;
import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.RDF;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing a data lock resource and the lock records ("sub-locks")
 * applied to it, each identified by its own identifier.
 */
public class DataLock {

	/**
	 * The name field holds the same text as the constant name, which is what BlockingLocksSet
	 * parses back with valueOf.
	 */
	public static enum LockType {
		EXCLUSIVE("EXCLUSIVE"), //$NON-NLS-1$
		SHARED("SHARED"); //$NON-NLS-1$

		private String name;

		LockType(String lockName) {
			this.name = lockName;
		}

		public String getName() {
			return name;
		}
	}

	static private Log logger = LogFactory.getLog(DataLock.class);
	private Set<DataLockRecord> lockRecords;
	/**
	 * Holds the identifiers of every record in lockRecords; every add or remove of a record must
	 * update it too, because acquireLock depends on it to reject duplicate identifiers.
	 */
	private Set<String> identifierSet;
	private String jfsName;
	private String frontUrl;

	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by all DataLock objects
	 * through getDOORSTokenRepresentation, so it is only used while synchronized on it.
	 */
	private static final DateFormat doorsDateFormat = new SimpleDateFormat(
			"MM/dd/yy HH:mm:ss"); //$NON-NLS-1$

	/**
	 * Constructor with a fronting server URL.
	 * 
	 * @param lockUrl
	 *            The URL of this DataLock resource
	 * @throws RRSException
	 */
	public DataLock(String lockUrl) throws RRSException {
		lockRecords = new HashSet<DataLockRecord>();
		identifierSet = new HashSet<String>();
		if (lockUrl == null) {
			throw new RRSException(
					Messages.getString("DataLock.CannotConstructDataLockWithNoFrontingURL")); //$NON-NLS-1$
		}
		frontUrl = lockUrl;
	}

	/**
	 * Constructor with a stream that should contain RDF/XML that we should
	 * apply to our internal state
	 * 
	 * @param is
	 * @throws RRSException
	 */
	public DataLock(InputStream is) throws RRSException {
		lockRecords = new HashSet<DataLockRecord>();
		identifierSet = new HashSet<String>();
		try {
			Model rdfModel = ModelFactory.createDefaultModel();
			// Jena's read(InputStream, String) requires an absolute base; passing null means any
			// relative URI in the stream cannot be resolved.
			rdfModel.read(is, null);
			// find the datalock resource
			ResIterator datalockIter = rdfModel.listSubjectsWithProperty(
					DoorsRdfConstants.RDF.TYPE.getAsProperty(),
					DoorsRdfConstants.DOORS.DATALOCK.getAsResource());
			// Only the first resource typed as a data lock is used; if there is none, nextResource
			// throws and the failure is reported as a server error.
			Resource lockRes = datalockIter.nextResource();
			// now we know the _real_ about URL of this resource
			frontUrl = lockRes.getURI();
			// for each lock entry in the RDF file
			ResIterator iter = rdfModel
					.listSubjectsWithProperty(DoorsRdfConstants.DOORS.LOCK_ISSHARED
							.getAsProperty());
			while (iter.hasNext()) {
				Resource entry = iter.nextResource();
				String sessionID = entry.getRequiredProperty(
						DoorsRdfConstants.DOORS.SESSIONID.getAsProperty())
						.getString();
				boolean isshared = entry
						.getRequiredProperty(
								DoorsRdfConstants.DOORS.LOCK_ISSHARED
										.getAsProperty()).getBoolean();
				String userid = entry.getRequiredProperty(
						DoorsRdfConstants.DOORS.USERID.getAsProperty())
						.getString();
				String hostname = entry.getRequiredProperty(
						DoorsRdfConstants.DOORS.HOSTNAME.getAsProperty())
						.getString();
				String annotation = entry.getRequiredProperty(
						DoorsRdfConstants.DOORS.LOCK_ANNOTATION
								.getAsProperty()).getString();
				long timeacquired = entry
						.getRequiredProperty(
								DoorsRdfConstants.DOORS.LOCK_TIME_ACQUIRED
										.getAsProperty()).getLong();
				String identifier = entry
						.getRequiredProperty(
								DoorsRdfConstants.DOORS.LOCK_IDENTIFIER
										.getAsProperty()).getString();
				long absno = entry.getRequiredProperty(
						DoorsRdfConstants.DOORS.LOCK_ABSNO.getAsProperty())
						.getLong();
				boolean isPersistent = entry
						.getRequiredProperty(
								DoorsRdfConstants.DOORS.LOCK_PERSISTENCE
										.getAsProperty()).getBoolean();

				// The mode is taken from the stored isShared flag, so a stored true becomes SHARED
				// and false becomes EXCLUSIVE.
				LockType mode = isshared ? LockType.SHARED : LockType.EXCLUSIVE;
				// create a datalock record and store
				lockRecords
						.add(new DataLockRecord(userid, timeacquired, hostname,
								mode, sessionID, identifier, absno,
								annotation, isPersistent));
				identifierSet.add(identifier);
			}
			rdfModel.close();
		} catch (Exception e) {
			logger.error(Messages.getString("DataLock.FailureDecodingStoredDataLockRecord")); //$NON-NLS-1$
			logger.error(e);
			throw new RRSException(
					Messages.getString("DataLock.FailureDecodingStoredDataLockRecord"), //$NON-NLS-1$
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Sets the jfsname that this datalock is applied to
	 * 
	 * @param jfsName
	 */
	public void setJfsName(String jfsName) {
		this.jfsName = jfsName;
	}

	/**
	 * Returns the jfsname
	 * 
	 * @return
	 */
	public String getJfsName() {
		return jfsName;
	}

	/**
	 * For obtaining the XML representation of this lock, with all
	 * associated subLocks
	 * 
	 * @return
	 */
	public String getRdfXml() {
		StringBuffer xmlbuf = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		xmlbuf
				.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>") //$NON-NLS-1$
				.append("<rdf:" + DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
				.append(" xmlns:doors=\"" + DOORS.getNamespace() + "\"") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" xmlns:dcterms=\"" + DublinCore.getNamespace() + "\"") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" xmlns:rdf=\"" + RDF.getNamespace() + "\">") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" <doors:").append(DOORS.DATALOCK.getShortTerm()) //$NON-NLS-1$
				.append(" rdf:about=\"" + StringEscapeUtils.escapeXml(frontUrl) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
		for (DataLockRecord record : lockRecords) {
			xmlbuf.append("<doors:").append(DOORS.DATALOCK_ENTRY.getShortTerm()) //$NON-NLS-1$
					.append("><rdf:Description rdf:about=\"urn:") //$NON-NLS-1$
					.append(Math.random()).append("\">"); //$NON-NLS-1$
			appendPropertyFragment(xmlbuf, DOORS.SESSIONID.getShortTerm(),
					record.getConnectionID());
			appendPropertyFragment(xmlbuf, DOORS.LOCK_ISSHARED.getShortTerm(),
					String.valueOf(record.getIsShared()));
			appendPropertyFragment(xmlbuf, DOORS.LOCK_ABSNO.getShortTerm(),
					String.valueOf(record.getAbsNo()));
			appendPropertyFragment(xmlbuf,
					DOORS.LOCK_ANNOTATION.getShortTerm(),
					record.getAnnotation());
			appendPropertyFragment(xmlbuf,
					DOORS.LOCK_IDENTIFIER.getShortTerm(),
					record.getIdentifier());
			appendPropertyFragment(xmlbuf,
					DOORS.LOCK_PERSISTENCE.getShortTerm(),
					String.valueOf(record.getIsPersistent()));
			appendPropertyFragment(xmlbuf,
					DOORS.LOCK_TIME_ACQUIRED.getShortTerm(),
					String.valueOf(record.getAcquisitionTime()));
			appendPropertyFragment(xmlbuf, DOORS.USERID.getShortTerm(),
					record.getUsername());
			appendPropertyFragment(xmlbuf, DOORS.HOSTNAME.getShortTerm(),
					record.getHostname());
			xmlbuf.append("</rdf:Description></doors:").append( //$NON-NLS-1$
					DOORS.DATALOCK_ENTRY.getShortTerm()).append(">"); //$NON-NLS-1$
		}
		xmlbuf.append(" </doors:").append(DOORS.DATALOCK.getShortTerm()) //$NON-NLS-1$
				.append(">").append("</rdf:").append(DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$ //$NON-NLS-2$
				.append(">"); //$NON-NLS-1$
		return xmlbuf.toString();
	}

	/**
	 * Appends an XML fragment to xmlbuf, with appropriate escaping for (un)certain
	 * document fragments originating from the stored datalocks, or potentially from
	 * user-entered data.
	 * 
	 * @param xmlbuf
	 * @param property
	 * @param value
	 */
	private void appendPropertyFragment(StringBuffer xmlbuf, String property,
			String value) {
		String escapedValue = StringEscapeUtils.escapeXml(value);
		xmlbuf.append("<doors:").append(property).append(" >") //$NON-NLS-1$ //$NON-NLS-2$
				.append(escapedValue == null ? "" : escapedValue) //$NON-NLS-1$
				.append("</doors:").append(property).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Attempts to acquire a lock on this lock resource.
	 * 
	 * @param sessionID
	 * @param mode
	 *            LockType.SHARED or LockType.EXCLUSIVE
	 * @param absNo
	 *            the AbsNo of the DOORS object requesting this lock
	 * @param username
	 *            The username of the originating requestor
	 * @param hostname
	 *            The hostname of the originating requestor
	 * @param identifier
	 *            The identifier of the augmented subLock for this sub-lock
	 * @param annotation
	 *            The annotation of the augmented subLock for this sub-lock
	 * @param isPersistent
	 *            The persistence of the augmented subLock for this sub-lock
	 * @return true if the sub-lock was acquired, false if not
	 * @throws RRSException
	 */
	public boolean acquireLock(String sessionID, LockType mode, long absNo,
			String username, String hostname, String identifier,
			String annotation, boolean isPersistent) throws RRSException {
		checkNotNull("Username", username);
		checkNotNull("Hostname", hostname);
		checkNotNull("Identifier", identifier);

		// Identifiers must be unique across all sub-locks of this lock, whatever their mode or
		// session.
		if (identifierSet.contains(identifier)) {
			throw new RRSException(
					Messages.getString("DataLock.AttemptToAquireLockUsingExistingIdentifier")); //$NON-NLS-1$
		}
		// Compatibility check: EXCLUSIVE is refused if any record exists, SHARED only if an
		// EXCLUSIVE record exists. The same session is not exempt.
		BlockingLocksSet bll = getAllBlockingSessions(mode);
		if (bll.getAsSet().size() > 0) {
			return false;
		}
		// Wall-clock milliseconds; the token format below shows them as local MM/dd/yy HH:mm:ss.
		long date = System.currentTimeMillis();
		lockRecords.add(new DataLockRecord(username, date, hostname, mode,
				sessionID, identifier, absNo, annotation, isPersistent));
		identifierSet.add(identifier);
		return true;
	}

	/**
	 * Gets a set of all locks that block access to this lock resource. This will
	 * include any EXCLUSIVE lock or, if mode is EXCLUSIVE (i.e. a request for an
	 * EXCLUSIVE lock is being handled), any SHARED lock.
	 * 
	 * @param mode
	 *            A LockType, either SHARED or EXCLUSIVE
	 * @return A set of all blocking locks
	 * @throws RRSException
	 */
	public BlockingLocksSet getAllBlockingSessions(LockType mode)
			throws RRSException {
		// A null mode matches neither branch and falls through to the exception.
		BlockingLocksSet list = new BlockingLocksSet();
		// an exclusive lock requires that the set of all existing locks is
		// empty
		if (LockType.EXCLUSIVE.equals(mode)) {
			for (DataLockRecord rec : lockRecords) {
				list.addLockRecord(rec);
			}
			return list;
		}
		// A shared lock requires that there are no other exclusive locks
		if (LockType.SHARED.equals(mode)) {
			for (DataLockRecord rec : lockRecords) {
				if (LockType.EXCLUSIVE.equals(rec.getMode())) {
					list.addLockRecord(rec);
				}
			}
			return list;
		}
		// unrecognised mode
		throw new RRSException(Messages
				.getString("DataLock.UnrecognisedLockType") + mode); //$NON-NLS-1$
	}

	/**
	 * Removes all locks applied by the specified session ID
	 * 
	 * @param sessionID
	 */
	public void removeDeadSessionLock(String sessionID) {
		// Shallow clone
		Set<DataLockRecord> copiedSet = new HashSet<DataLockRecord>(lockRecords);
		for (DataLockRecord rec : copiedSet) {
			// sessionID must not be null; records with a null connection id are never removed
			// here.
			if (sessionID.equals(rec.getConnectionID())) {
				lockRecords.remove(rec);
				identifierSet.remove(rec.getIdentifier());
			}
		}
	}

	/**
	 * Removes the specified subLock from this lock, if a subLock of the same type
	 * and identifier exists.
	 * 
	 * @param mode
	 * @param identifier
	 * @return true if a lock was removed
	 */
	public boolean releaseLock(LockType mode, String identifier) {
		boolean didRemoval = false;
		for (Iterator<DataLockRecord> iter = lockRecords.iterator(); iter
				.hasNext();) {
			DataLockRecord rec = iter.next();
			// getIdentifier() on a record read from storage is always non-null, but a record
			// without an identifier would throw here. Only the first match is removed, which is
			// enough because identifiers are unique.
			if (rec.getIdentifier().equals(identifier)
					&& rec.getMode().equals(mode)) {
				iter.remove();
				identifierSet.remove(rec.getIdentifier());
				didRemoval = true;
				break;
			}
		}
		return didRemoval;
	}
	
	public String getFrontingUrl() {
		return frontUrl;
	}

	/**
	 * Simple helper for non-null variable checking, throwing RRSException if the
	 * argument provided is null.
	 * 
	 * @param param
	 * @param value
	 * @throws RRSException
	 */
	private void checkNotNull(String param, String value) throws RRSException {
		if (value == null) {
			throw new RRSException(Messages
					.getString("DataLock.UnexpectedNullValueInLockRequest") //$NON-NLS-1$
					+ param);
		}
	}
	

	/**
	 * Gets the representation of this DOORS data lock in the DOORS token
	 * format, one line per lock record after a fixed header.
	 * 
	 * This is not synchronised; it is a best effort representation.
	 * 
	 * @return the token
	 */
	public String getDOORSTokenRepresentation() {
		// The header is always written, so a lock with no records gives just this one line.
		String header = "TXTDATA Version:8, Build:none\n"; //$NON-NLS-1$
		StringBuffer lockRep = new StringBuffer(header);
		
		// ordering of the lock records doesn't matter
		for (DataLockRecord rec : lockRecords) {
			// Example: a time of 0 in UTC prints as 01/01/70 00:00:00; the result depends on the
			// JVM's default time zone.
			Date d = new Date(rec.getAcquisitionTime());
			String formattedDate;
			synchronized (doorsDateFormat) {
				formattedDate = doorsDateFormat.format(d);
			}
			lockRep
			.append("<Lock <Username <")  //$NON-NLS-1$
			.append(rec.getUsername())
			.append("> > <Date <")  //$NON-NLS-1$
			.append(formattedDate)
			.append("> > <Hostname <")  //$NON-NLS-1$
			.append(rec.getHostname())
			.append("> > <Shared <")  //$NON-NLS-1$
			.append(rec.getIsShared() ? 1 : 0)
			.append("> > <Identifier <")  //$NON-NLS-1$
			.append(rec.getIdentifier())
			.append("> > <Info <")  //$NON-NLS-1$
			.append(rec.getAnnotation())
			.append("> > <ConnId <") //$NON-NLS-1$
			.append(rec.getConnectionID())
			.append("> > >\n");  //$NON-NLS-1$
		}
		return lockRep.toString();
	}
}

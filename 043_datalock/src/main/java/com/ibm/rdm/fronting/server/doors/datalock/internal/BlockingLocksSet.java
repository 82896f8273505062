package com.ibm.rdm.fronting.server.doors.datalock.internal;

import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DOORS;
import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DublinCore;
import static com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.RDF;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.doors.datalock.internal.DataLock.LockType;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class representing the set of lock records that block a requested lock,
 * serialisable as RDF/XML.
 */
public class BlockingLocksSet {

	static private Log logger = LogFactory.getLog(BlockingLocksSet.class);
	private Set<DataLockRecord> contents;
	
	public BlockingLocksSet() {
		contents = new HashSet<DataLockRecord>();   
	}

	/**
	 * Constructor, with stream of RDF/XML that we should apply
	 * to our internal state
	 * 
	 * @param is
	 * @throws RRSException
	 */
	public BlockingLocksSet(InputStream is) throws RRSException {
		super();
		contents = new HashSet<DataLockRecord>();
		try {
			Model rdfModel = ModelFactory.createDefaultModel();
			// The base URI only resolves relative references in the input; the blocking entries
			// parsed below are located by property, not by URI.
			rdfModel.read(is, "http://something");
			Property useridProp = rdfModel.getProperty(DOORS.USERID
					.getLongTerm());
			Property hostnameProp = rdfModel.getProperty(DOORS.HOSTNAME
					.getLongTerm());
			Property timeAcquiredProp = rdfModel
					.getProperty(DOORS.LOCK_TIME_ACQUIRED.getLongTerm());
			Property sessionidProp = rdfModel.getProperty(DOORS.SESSIONID
					.getLongTerm());
			Property modeProp = rdfModel.getProperty(DOORS.MODE.getLongTerm());
			// for each entry carrying a userid in the RDF file
			ResIterator iter = rdfModel.listSubjectsWithProperty(useridProp);
			while (iter.hasNext()) {
				Resource entry = iter.nextResource();
				String userid = entry.getRequiredProperty(useridProp)
						.getString();
				String hostname = entry.getRequiredProperty(hostnameProp)
						.getString();
				String sessionid = entry.getRequiredProperty(sessionidProp)
						.getString();
				long timeacquired = entry.getRequiredProperty(timeAcquiredProp)
						.getLong();
				String mode = entry.getRequiredProperty(modeProp).getString();
				// The mode text must match a LockType constant name exactly, such as "SHARED"; any
				// other value throws and ends up as the server error below.
				LockType modeLockType = LockType.valueOf(mode);

				// create a datalock record and store
				DataLockRecord rec = new DataLockRecord(userid, timeacquired,
						hostname, modeLockType, sessionid, null, 0, null, false);
				contents.add(rec);
			}
			rdfModel.close();
		} catch (Exception e) {
			logger.error(Messages.getString("BlockingLocksSet.FailureDecodingStoredDataLockRecord")); //$NON-NLS-1$
			logger.error(e);
			throw new RRSException(
					Messages.getString("BlockingLocksSet.FailureDecodingStoredDataLockRecord"), //$NON-NLS-1$
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * The set removes duplicates only as far as DataLockRecord equality allows.
	 */
	public void addLockRecord(DataLockRecord rec) {
		contents.add(rec);
	}

	public String getRdfXml() {
		StringBuffer xmlbuf = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		xmlbuf
				.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>") //$NON-NLS-1$
				.append("<rdf:" + DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
				.append(" xmlns:doors=\"" + DOORS.getNamespace() + "\"") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" xmlns:dcterms=\"" + DublinCore.getNamespace() + "\"") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" xmlns:rdf=\"" + RDF.getNamespace() + "\">") //$NON-NLS-1$ //$NON-NLS-2$
				.append(" <doors:").append(DOORS.BLOCKING_LOCK_LIST.getShortTerm()) //$NON-NLS-1$
				.append(" rdf:about=\"\">"); //$NON-NLS-1$
		// Iteration order of the HashSet is unspecified, so entries may appear in any order in the
		// output.
		for (DataLockRecord record : contents) {
			xmlbuf.append("<doors:").append(DOORS.BLOCKING_LOCK_ENTRY.getShortTerm()) //$NON-NLS-1$
					.append("><rdf:Description rdf:about=\"urn:") //$NON-NLS-1$
					.append(Math.random()).append("\">"); //$NON-NLS-1$
			appendPropertyFragment(xmlbuf,
					DOORS.LOCK_TIME_ACQUIRED.getShortTerm(),
					String.valueOf(record.getAcquisitionTime()));
			appendPropertyFragment(xmlbuf, DOORS.USERID.getShortTerm(),
					record.getUsername());
			appendPropertyFragment(xmlbuf, DOORS.HOSTNAME.getShortTerm(),
					record.getHostname());
			appendPropertyFragment(xmlbuf, DOORS.SESSIONID.getShortTerm(),
					record.getConnectionID());
			appendPropertyFragment(xmlbuf, DOORS.MODE.getShortTerm(), record
					.getMode().toString());
			xmlbuf.append("</rdf:Description></doors:").append( //$NON-NLS-1$
					DOORS.BLOCKING_LOCK_ENTRY.getShortTerm()).append(">"); //$NON-NLS-1$
		}
		xmlbuf.append(" </doors:")
				.append(DOORS.BLOCKING_LOCK_LIST.getShortTerm()).append(">")
				.append("</rdf:").append(DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
				.append(">"); //$NON-NLS-1$
		return xmlbuf.toString();
	}

	/**
	 * Appends an XML fragment to xmlbuf, with appropriate escaping for
	 * (un)certain document fragments originating from the stored
	 * datalocks, or potentially from user-entered data.
	 * @param xmlbuf
	 * @param property
	 * @param value
	 */
	private void appendPropertyFragment(StringBuffer xmlbuf, String property,
			String value) {
		// escapeXml returns null for null input; the null is written as an empty element, and a
		// reader would then get an empty string instead of a missing value.
		String escapedValue = StringEscapeUtils.escapeXml(value);
		xmlbuf.append("<doors:").append(property).append(" >") //$NON-NLS-1$ //$NON-NLS-2$
				.append(escapedValue == null ? "" : escapedValue) //$NON-NLS-1$
				.append("</doors:").append(property).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Gets the set of lock records that block some requested operation
	 * 
	 * @return
	 */
	public Set<DataLockRecord> getAsSet() {
		// The live internal set is returned, so changes made by the caller change this object.
		return contents;
	}
}

/*
 * Holds the parameters of a data lock request and converts them between RDF/XML and Java fields.
 * The stream constructor parses RDF with Jena, takes the first subject typed as lock params, and
 * copies each property it finds onto a field. getRdfXml writes the fields back out through
 * appendPropertyFragment. Parsing failures reach the caller as an RRSException with status 500.
 */
package com.ibm.rdm.fronting.server.doors.datalock.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.InputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataLockParams {
	
	private static Log logger = LogFactory.getLog(DataLockParams.class);

	private String userid;
	private String hostname;
	private String annotation;
	/**
	 * -1 means no absno was given. getRdfXml still writes it, so an unset value is serialized as
	 * "-1".
	 */
	private long absno = -1;
	private boolean ispersistent = false;
	private String identifier;
	
	public DataLockParams() {};
	
	public DataLockParams(String userid, String hostname, String annotation, long absno, boolean ispersistent, String identifier) {
		this.userid = userid;
		this.hostname = hostname;
		this.annotation = annotation;
		this.absno = absno;
		this.ispersistent = ispersistent;
		this.identifier = identifier;
	}
	
	/**
	 * Reads the stream as RDF/XML, Jena's default syntax for Model.read. Fields whose property is
	 * missing keep their defaults.
	 */
	public DataLockParams(InputStream is) throws Exception {
		try {
			Model rdfModel = ModelFactory.createDefaultModel();
			// The base URI resolves relative subjects, such as the rdf:about="" that getRdfXml
			// emits.
			rdfModel.read(is, "http://localhost/");
			
			ResIterator lockIter = rdfModel.listSubjectsWithProperty(DoorsRdfConstants.RDF.TYPE.getAsProperty(), DoorsRdfConstants.DOORS.LOCK_PARAMS.getAsResource());
			// Only the first matching subject is used. Any further lock-params subjects are
			// ignored.
			Resource params = lockIter.nextResource();
			if (params == null) {
				throw new RRSException(Messages.getString("DataLockParams.FailureDecodingLockParams"), 500); //$NON-NLS-1$
			}
			
			// Each property is optional; when it is absent the field stays null, -1 or false. A
			// literal that can't be read as the expected type throws here and is reported through
			// the catch below.
			Statement temp = params.getProperty(DoorsRdfConstants.DOORS.USERID.getAsProperty());
			if (temp != null) {
				this.userid = temp.getString();
			}
			temp = params.getProperty(DoorsRdfConstants.DOORS.HOSTNAME.getAsProperty());
			if (temp != null) {
				this.hostname = temp.getString();
			}
			temp = params.getProperty(DoorsRdfConstants.DOORS.LOCK_PERSISTENCE.getAsProperty());
			if (temp != null) {
				this.ispersistent = temp.getBoolean();
			}
			temp = params.getProperty(DoorsRdfConstants.DOORS.LOCK_ANNOTATION.getAsProperty());
			if (temp != null) {
				this.annotation = temp.getString();
			}
			temp = params.getProperty(DoorsRdfConstants.DOORS.LOCK_ABSNO.getAsProperty());
			if (temp != null) {
				this.absno = temp.getLong();
			}
			temp = params.getProperty(DoorsRdfConstants.DOORS.LOCK_IDENTIFIER.getAsProperty());
			if (temp != null) {
				this.identifier = temp.getString();
			}

			rdfModel.close();
		} catch (Exception e) {
			logger.error(Messages.getString("DataLockParams.FailureDecodingLockParams")); //$NON-NLS-1$
			logger.error(e);
			if (e instanceof RRSException) {
				throw e;
			} else {
				throw new RRSException(Messages.getString("DataLockParams.FailureDecodingLockParams"), 500); //$NON-NLS-1$
			} 
		} 
	}
	
	
	/**
	 * Builds the document by string concatenation: one doors lock-params element with an empty
	 * rdf:about, and one child element per field that has a value. absno and the persistence flag
	 * always appear, because String.valueOf never yields an empty string; with defaults they are
	 * written as "-1" and "false". Null or empty strings are left out.
	 */
	public String getRdfXml() {
		StringBuffer xmlbuf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		xmlbuf.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>" )
		.append("<rdf:" + DoorsRdfConstants.RDF.RDF ) //$NON-NLS-1$
		.append(" xmlns:doors=\"" + DoorsRdfConstants.DOORS.getNamespace() + "\"")  //$NON-NLS-1$//$NON-NLS-2$
		.append(" xmlns:rdf=\"" + DoorsRdfConstants.RDF.getNamespace() + "\">") //$NON-NLS-1$//$NON-NLS-2$
		.append(" <doors:" + DoorsRdfConstants.DOORS.LOCK_PARAMS.getShortTerm() + " rdf:about=\"\">"); //$NON-NLS-1$//$NON-NLS-2$

		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.LOCK_ABSNO.getShortTerm(), String.valueOf(absno));
		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.LOCK_ANNOTATION.getShortTerm(), annotation);
		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.LOCK_IDENTIFIER.getShortTerm(), identifier);
		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.LOCK_PERSISTENCE.getShortTerm(), String.valueOf(ispersistent));
		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.USERID.getShortTerm(), userid);
		appendPropertyFragment(xmlbuf, DoorsRdfConstants.DOORS.HOSTNAME.getShortTerm(), hostname);

		xmlbuf.append(" </doors:" + DoorsRdfConstants.DOORS.LOCK_PARAMS.getShortTerm() + ">") //$NON-NLS-1$
		.append("</rdf:" + DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
		.append(">"); //$NON-NLS-1$

		return xmlbuf.toString();
	}
	
	/**
	 * Skips null or empty values. Everything else is XML-escaped before being inserted, e.g. "a<b"
	 * becomes "a&lt;b", so the text can't alter the element structure.
	 */
	private void appendPropertyFragment(StringBuffer xmlbuf, String property, String value) {
		if (value == null || value.equals("")) { 
			return;
		} 
		String escapedValue = StringEscapeUtils.escapeXml(value);
		xmlbuf.append("<doors:").append(property).append(" >").append(escapedValue == null ? "" : escapedValue).append("</doors:").append(property).append(">"); //$NON-NLS-1$
	}

	public static Log getLogger() {
		return logger;
	}

	public String getUserid() {
		return userid;
	}


	public String getHostname() {
		return hostname;
	}


	public String getAnnotation() {
		return annotation;
	}


	public long getAbsno() {
		return absno;
	}


	public boolean isIspersistent() {
		return ispersistent;
	}


	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * identifier is the only field that can be changed after construction.
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}

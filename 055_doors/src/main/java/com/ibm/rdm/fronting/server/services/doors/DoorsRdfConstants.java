/*
 * Holds the RDF vocabulary used to read and write DOORS metadata: two XML prolog strings and three
 * enums whose constants each pair a short term with a namespace. Each constant's constructor
 * builds a Jena Property and a Resource for the same full URI in one shared model. Callers can
 * then use a term as a predicate, a type or an object without creating nodes themselves. The three
 * enums repeat one pattern and differ only in namespace and term list.
 */
package com.ibm.rdm.fronting.server.services.doors;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class DoorsRdfConstants {

	public static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
	/**
	 * The internal subset defines the entity xsd as the XML Schema namespace, so a document
	 * carrying this declaration may write &xsd;string in place of the full datatype URI.
	 */
	public static final String DOC_TYPE_DECL = "<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>"; //$NON-NLS-1$
	
	/**
	 * One model shared by every enum constant below. Enum constructors read it, which triggers
	 * this class's static initialization first, so it is set before any constant is built; it only
	 * serves as the factory for their Property and Resource nodes.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public enum DOORS {
		SESSION("session"), 
		SESSIONID("sessionid"),
		USERID("userid"),
		HOSTNAME("hostname"), 
		
		SESSION_STATE("state"), 
		CLOSED_TIME("closedtime"), 
		
		SYSLOCK("syslock"),
		SYSLOCKENTRY("syslockentry"),
		MODE("mode"),
		COUNT("count"),
		FS_NODE("fsnode"),
		                                                        
		IS_IN_DIRECTORY("isInDirectory"),
		DUPLICATE("duplicate"),
		IS_DUPLICATE_OF("isDuplicateOf"),
		DIR("dir"),
		
		LOCK_PARAMS("lockparams"), LOCK_ANNOTATION("annotation"), LOCK_ABSNO("absno"), LOCK_IDENTIFIER("identifier"), LOCK_PERSISTENCE("ispersistent"), 
		DATALOCK_ENTRY("lockrecord"), DATALOCK("lock"), 
		LOCK_TIME_ACQUIRED("timeacquired"), LOCK_ISSHARED("isshared"),
		BLOCKING_LOCK_LIST("Locks"), BLOCKING_LOCK_ENTRY("Lock"),
		
 		DOORSCONFIGURATION("doorsconfiguration"), 
		DOORSCONFIG("doorsconfig"), CONFIG_FORM_NAME("configform"), 
		/**
		 * These terms are upper case and URIs are case sensitive, so SERVERID yields the URI
		 * ending in /10/SERVERID, distinct from any lower-case form.
		 */
		SERVERID("SERVERID"), MIGRATIONENABLED("MIGRATIONENABLED"), SCHEDULERENABLED("SCHEDULERENABLED"), 
		ONDEMANDMODEENABLED("ONDEMANDMODEENABLED"), BACKGROUNDMODEENABLED("BACKGROUNDMODEENABLED"), DOORSSERVERPHASE("DOORSSERVERPHASE");
		
		private static final String DOORS_TERMS_NS = "http://www.ibm.com/xmlns/rrm/doors/10/";
		
		private String term;
		private Property prop;
		private Resource res;
		
		private DOORS(String shortTerm) {
			this.term = shortTerm;
			this.prop = m_model.createProperty(DOORS_TERMS_NS + shortTerm);
	        this.res = m_model.createResource(DOORS_TERMS_NS + shortTerm);
	        
		}
		
		public String getShortTerm() {
			return term;
		}
		
		/**
		 * Rebuilt by concatenation on each call; it equals the URI held by getAsProperty and
		 * getAsResource.
		 */
		public String getLongTerm() {
			return DOORS_TERMS_NS + term;
		}
	
		public static String getNamespace() {
			return DOORS_TERMS_NS;
		}
		
		public Property getAsProperty()
		{
			return prop;
		}

		public Resource getAsResource()
		{
			return res;
		}

	}


	public enum DublinCore {
		CREATED("created"), MODIFIED("modified");
		
		private static final String DC_TERMS_NS = "http://purl.org/dc/terms/";
		
		private String term;
		private Property prop;
		private Resource res;
		
		private DublinCore(String shortTerm) {
			this.term = shortTerm;
			this.prop = m_model.createProperty(DC_TERMS_NS + shortTerm);
	        this.res = m_model.createResource(DC_TERMS_NS + shortTerm);
		}
		
		public String getShortTerm() {
			return term;
		}
		
		public String getLongTerm() {
			return DC_TERMS_NS + term;
		}
	
		public static String getNamespace() {
			return DC_TERMS_NS;
		}
		
		public Property getAsProperty()
		{
			return prop;
		}

		public Resource getAsResource()
		{
			return res;
		}
	}

	
	public enum RDF{
		RDF("RDF"),
		TYPE("type");
		
		private static final String RDF_TERMS_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
		
		private String term;
		private Property prop;
		private Resource res;
		
		private RDF(String shortTerm) {
			this.term = shortTerm;
			this.prop = m_model.createProperty(RDF_TERMS_NS + shortTerm);
	        this.res = m_model.createResource(RDF_TERMS_NS + shortTerm);
	        
	        
		}
		
		public String getShortTerm() {
			return term;
		}
		
		public String getLongTerm() {
			return RDF_TERMS_NS + term;
		}
	
		public static String getNamespace() {
			return RDF_TERMS_NS;
		}
		
		public Property getAsProperty()
		{
			return prop;
		}

		public Resource getAsResource()
		{
			return res;
		}

	}


}

package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class JFSChangeAPI 
{
	
	public enum IdentifierConstants
	{
		Create ("com.ibm.team.jfs.storage-changes.Create");
		
		
		public final String jfsOperationName;
		private IdentifierConstants(String jfsOperationName)
		{
			this.jfsOperationName = jfsOperationName;
		}
	}
	
	/**
	 * Scratch model used only to mint the vocabulary terms below; nothing reads or writes
	 * statements in it.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
	private final static Resource CHANGE_API_NS = m_model.createResource(XmlNamespaces.Jfs.getURL());
	/**
	 * Plain concatenation, so the Jfs namespace URL must already end with its separator, e.g. "/"
	 * or "#".
	 */
	public static final Property status = m_model.createProperty( CHANGE_API_NS.getURI() + "status");
	public static final Property target = m_model.createProperty( CHANGE_API_NS.getURI() + "target");
	public static final Property identifier = m_model.createProperty( CHANGE_API_NS.getURI() + "identifier");
	
	/*
	 * Create and return the model based on the passed in data
	 */
	public static Model makeChangeApiModel(String changeContent)
	{
			Model rrmModel = ModelFactory.createDefaultModel(); 
			// setNsPrefix returns the model itself, so each of these mappings is rrmModel and the
			// setNsPrefixes calls below copy the model's prefixes onto itself.
			PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(),XmlNamespaces.RRS30.getURL());
			PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(),XmlNamespaces.Jfs.getURL());
			PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(),DCTerms.getURI());
			rrmModel.setNsPrefixes(DCTermsPrefixMapping);
			rrmModel.setNsPrefixes(RRMPrefixMapping);
			rrmModel.setNsPrefixes(JFSPrefixMapping);
			

			// The fixed base URI resolves any relative or empty rdf:about in the content; without
			// it, Jena would have nothing to resolve them against. The content is read as RDF/XML,
			// Jena's default, and the bytes are encoded as UTF-8, so non-ASCII text does not depend on
			// the JVM default encoding. Null content throws NullPointerException.
			rrmModel.read(new ByteArrayInputStream(changeContent.getBytes(Charset.forName("UTF-8"))),
					"http://emptyAboutUrlWorkaround");
			
		return rrmModel;
	}
}

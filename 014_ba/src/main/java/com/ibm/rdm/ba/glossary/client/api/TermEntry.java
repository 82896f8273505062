package com.ibm.rdm.ba.glossary.client.api;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.properties.DublinCoreProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.net.URI;

/**
 * A class that represents a glossary term.
 */

public class TermEntry extends Entry implements Comparable{

	/**
	 * Titles containing this text and having no description count as unedited new terms, which
	 * sort first.
	 */
	public static final String DEFAULT_NEW_TERM_NAME = "NewTerm";
	
	/**
	 * The namespace for glossary terms.
	 */
	public static final QueryNamespace TERM = new QueryNamespace("term", "http://galbenia.net/xmlns/alm/rm/Term/v0.1#"); //$NON-NLS-1$

	/**
	 * The term media type based on the repository IDE's MimeTypeRegistry.TERM
	 * object.
	 */
	public static final String MEDIA_TYPE = MimeTypeRegistry.TERM.getMimeType();

	private static QueryProperty<String> newTermStatusProperty(boolean optional) {
		QueryProperty<String> prop = new QueryProperty.StringProperty("status", TERM);
		prop.setOptional(optional);
		return prop;
	}
	
	private static QueryProperty<String> newTermAbbreviationProperty(boolean optional) {
		QueryProperty<String> prop = new QueryProperty.StringProperty("abbreviation", TERM);
		prop.setOptional(optional);
		return prop;
	}
	
	/**
	 * The required term status property.
	 */
	public static final QueryProperty<String> TERM_STATUS_PROPERTY = newTermStatusProperty(false);

	/**
	 * The term abbreviation property.
	 */
	public static final QueryProperty<String> TERM_ABBREVIATION_PROPERTY = newTermAbbreviationProperty(false);
	
	
	/**
	 * The optional term status property.
	 */
	public static final QueryProperty<String> TERM_STATUS_PROPERTY_OPT = newTermStatusProperty(true);

	/**
	 * The optional term abbreviation property.
	 */
	public static final QueryProperty<String> TERM_ABBREVIATION_PROPERTY_OPT = newTermAbbreviationProperty(true);
	
	
	/**
	 * The default properties used when fetching all term properties in a query.
	 */
	public static QueryProperty[] PROPERTIES = new QueryProperty[] { ResourceProperties.URL,
		DublinCoreProperties.TITLE, DublinCoreProperties.DESCRIPTION, DublinCoreProperties.IDENTIFIER,
		ResourceProperties.PARENT_FOLDER, ResourceProperties.RESOURCE_CONTEXT_ID, 
		ResourceProperties.LAST_MODIFIED, ResourceProperties.LAST_MODIFIED_BY,
		TERM_STATUS_PROPERTY, TERM_ABBREVIATION_PROPERTY };

	
	@Override
	public boolean equals(Object obj) {
		// Equality requires the same runtime class and the same decoded resource URI, which
		// hashCode also uses.
		if (obj != null && this.getClass() == obj.getClass()) {
			return getResourceURI().equals(((TermEntry) obj).getResourceURI());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getResourceURI().hashCode();
	}

	/**
	 * Returns the term name.
	 * 
	 * @return String the term title
	 */
	public String getTermName() {
		return getProperty(DublinCoreProperties.TITLE);
	}

	/**
	 * Returns the term description.
	 * 
	 * @return String the term description
	 */
	public String getTermDescription() {
		return getProperty(DublinCoreProperties.DESCRIPTION);
	}

	/**
	 * Returns the term ID.
	 * 
	 * @return String the term identifier
	 */
	public String getTermID() {
		return getProperty(DublinCoreProperties.IDENTIFIER);
	}
	
	/**
	 * Returns the term status.
	 * 
	 * @return String the term status
	 */
	public String getTermStatus() {
		return getProperty(TERM_STATUS_PROPERTY);
	}
	
	public String getTermAbbreviation(){
		return getProperty(TERM_ABBREVIATION_PROPERTY);
	}
	
	/**
	 * Unedited new terms sort first, then null names, then names compared case-insensitively; two
	 * new terms are compared by name.
	 */
	public int compareTo(Object o) {
		TermEntry other = (TermEntry)o;
		
		if(isNewTerm(this)){
			if(!isNewTerm(other)){
				return -1;
			}
		}else if(isNewTerm(other)){
			return 1;
		}
		
		if (this.getTermName() == null) {
			return other.getTermName() == null ? 0 : -1;
		} else if (other.getTermName() == null) {
			return 1;
		}

		return(this.getTermName().compareToIgnoreCase(other.getTermName()));
	}
	
	/**
	 * A term is new only if its name contains the default name and its description is null; an
	 * empty description still makes it not new.
	 */
	boolean isNewTerm(TermEntry term){
		if(term.getTermName() != null  && term.getTermName().contains(DEFAULT_NEW_TERM_NAME)){
			if(term.getTermDescription() != null){
				return false;
			}

			return true;
		}
		
		return false;
	}
	
	/**
	 * Return the associated repository resource's URI as a decoded string.
	 */
	public String getResourceURI() {
		// toString() runs before the null check, so a missing URL property throws instead of
		// returning null.
		String rc = getProperty(ResourceProperties.URL).toString();
		if ( rc != null )
			rc = org.eclipse.emf.common.util.URI.decode(rc);
		return rc;
	}


	public QueryProperty[] getPropertiesForDescribe() {
		return PROPERTIES;
	}

}

package com.ibm.rdm.ba.glossary;

import com.ibm.rdm.emf.reference.ReferenceElement;

import org.eclipse.emf.common.util.URI;

/**
 * A reference element whose Terms attribute holds the URI of the glossary's term collection.
 */
public interface Glossary extends ReferenceElement {

	/**
	 * Returns the value of the '<em><b>Terms</b></em>' attribute.
	 * @return the value of the '<em>Terms</em>' attribute.
	 * @see #setTerms(URI)
	 * @see com.ibm.rdm.ba.glossary.GlossaryPackage#getGlossary_Terms()
	 */
	URI getTerms();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.glossary.Glossary#getTerms <em>Terms</em>}' attribute.
	 * @param value the new value of the '<em>Terms</em>' attribute.
	 * @see #getTerms()
	 */
	void setTerms(URI value);
} // Glossary

package com.ibm.rdm.ba.term;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.EList;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Term</b></em>': a glossary term with its
 * definition, abbreviation, status and its links to synonyms and related terms.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.term.Term#getSynonyms <em>Synonyms</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.Term#getRelatedTerms <em>Related Terms</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.Term#getDefinition <em>Definition</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.Term#getAbbreviation <em>Abbreviation</em>}</li>
 *   <li>{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.ba.term.TermPackage#getTerm()
 * @model extendedMetaData="name='Term' kind='elementOnly'"
 * @generated
 */
public interface Term extends ArtifactRoot {
	/**
	 * Returns the value of the '<em><b>Synonyms</b></em>' containment reference list.
	 * The list contents are of type {@link com.ibm.rdm.richtext.model.Link}.
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='synonym' namespace='##targetNamespace'"
	 * @generated
	 */
	EList<Link> getSynonyms();

	/**
	 * Returns the value of the '<em><b>Related Terms</b></em>' containment reference list.
	 * The list contents are of type {@link com.ibm.rdm.richtext.model.Link}.
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='relatedTerm' namespace='##targetNamespace'"
	 * @generated
	 */
	EList<Link> getRelatedTerms();

	/**
	 * Returns the value of the '<em><b>Definition</b></em>' containment reference.
	 * @model containment="true" required="true"
	 *        extendedMetaData="kind='element' name='definition' namespace='##targetNamespace'"
	 * @generated
	 */
	Body getDefinition();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.term.Term#getDefinition <em>Definition</em>}' containment reference.
	 * @generated
	 */
	void setDefinition(Body value);

	/**
	 * Returns the value of the '<em><b>Abbreviation</b></em>' attribute.
	 * @model dataType="org.eclipse.emf.ecore.xml.type.String"
	 *        extendedMetaData="kind='attribute' name='abbreviation' namespace='##targetNamespace'"
	 * @generated
	 */
	String getAbbreviation();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.term.Term#getAbbreviation <em>Abbreviation</em>}' attribute.
	 * @generated
	 */
	void setAbbreviation(String value);

	/**
	 * Returns the value of the '<em><b>Status</b></em>' attribute.
	 * The literals are from the enumeration {@link com.ibm.rdm.ba.term.Status}.
	 * @see com.ibm.rdm.ba.term.Status
	 * @see #isSetStatus()
	 * @see #unsetStatus()
	 * @model unsettable="true" required="true"
	 *        extendedMetaData="kind='attribute' name='status' namespace='##targetNamespace'"
	 * @generated
	 */
	Status getStatus();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}' attribute.
	 * @see #isSetStatus()
	 * @see #unsetStatus()
	 * @generated
	 */
	void setStatus(Status value);

	/**
	 * Unsets the value of the '{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}' attribute.
	 * @generated
	 */
	void unsetStatus();

	/**
	 * Returns whether the value of the '{@link com.ibm.rdm.ba.term.Term#getStatus <em>Status</em>}' attribute is set.
	 * @generated
	 */
	boolean isSetStatus();

	/**
	 * Adds a new, empty link to the synonyms and returns it.
	 * @generated NOT
	 */
	Link createSynonym();

	/**
	 * Adds a new, empty link to the related terms and returns it.
	 * @generated NOT
	 */
	Link createRelatedTerm();

} // Term

package com.ibm.rdm.collection.rdf;

import com.ibm.rdm.collection.ArtifactCollection;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>RDF Type</b></em>': the <code>rdf:RDF</code>
 * element, holding the collection.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.collection.rdf.RDFType#getCollection <em>Collection</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.collection.rdf.RdfPackage#getRDFType()
 * @model extendedMetaData="name='RDF_._type' kind='elementOnly'"
 * @generated
 */
public interface RDFType extends EObject {
	/**
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='collection' namespace='http://galbenia.net/xmlns/alm/rm/Collection/v1.0/'"
	 * @generated
	 */
	ArtifactCollection getCollection();

	/** @generated */
	void setCollection(ArtifactCollection value);

} // RDFType

package com.ibm.rdm.base;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Artifact Root</b></em>'. <!--
 * end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.ArtifactRoot#getId <em>Id</em>}</li>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getArtifactRoot()
 * @model abstract="true"
 * @generated
 */
public interface ArtifactRoot extends TitledElement {

	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the value of the '<em>Id</em>' attribute.
	 * @see #setId(String)
	 * @see com.ibm.rdm.base.BasePackage#getArtifactRoot_Id()
	 * @generated NOT
	 */
	public String getId();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.ArtifactRoot#getId <em>Id</em>}'
	 * attribute. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Id</em>' attribute.
	 * @see #getId()
	 * @generated NOT
	 */
	public void setId(String value);

} // ArtifactRoot

package com.ibm.rdm.collection;

import com.ibm.rdm.base.ElementWithID;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object
 * '<em><b>Artifact Collection</b></em>'. <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getTitleGroup <em>Title Group</em>}
 * </li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getTitle <em>Title</em>}</li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getDcDescriptionGroup <em>Dc Description Group</em>}
 * </li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getArtifacts <em>Artifacts</em>
 * }</li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getHasLinks <em>Has Links</em>}
 * </li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getProjectSnapshot <em>Project Snapshot</em>
 * }</li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getHasAttributeGroups <em>Has Attribute Groups</em>
 * }</li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getHasAttributes <em>Has Attributes</em>
 * }</li>
 * <li>
 * {@link com.ibm.rdm.collection.ArtifactCollection#getAbout <em>About</em>}</li>
 * </ul>
 *
 * <!--
 * @generated NOT
 */
public interface ArtifactCollection extends ElementWithID {
	public final static String CREATED_FROM_RELATION = "created-from";

	/**
	 * Returns the value of the '
	 * <em><b>Title Group</b></em>' attribute list. <!-- begin-user-doc --> <!-- end-user-doc
	 * -->
	 * 
	 * @return the value of the '<em>Title Group</em>' attribute list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_TitleGroup()
	 * @model dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
	 * @generated
	 */
	FeatureMap getTitleGroup();

	/**
	 * Returns the value of the '<em><b>Title</b></em>' containment
	 * reference. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Title</em>' containment reference isn't
	 * clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Title</em>' containment reference.
	 * @see #setTitle(SimpleLiteral)
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_Title()
	 * @model containment="true"
	 * @generated
	 */
	SimpleLiteral getTitle();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.collection.ArtifactCollection#getTitle <em>Title</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Title</em>' containment reference.
	 * @see #getTitle()
	 * @generated
	 */
	void setTitle(SimpleLiteral value);

	/**
	 * Returns the value of the '
	 * <em><b>Dc Description Group</b></em>' attribute list. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Dc Description Group</em>' attribute
	 *         list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_DcDescriptionGroup()
	 * @model dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
	 * @generated
	 */
	FeatureMap getDcDescriptionGroup();

	/**
	 * Returns the value of the '<em><b>Artifacts</b></em>' containment
	 * reference list. The list contents are of type
	 * {@link com.ibm.rdm.collection.Artifact}. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Artifacts</em>' containment reference
	 * list isn't clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Artifacts</em>' containment reference
	 *         list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_Artifacts()
	 * @model containment="true"
	 * @generated
	 */
	EList<Artifact> getArtifacts();

	/**
	 * Returns the value of the '<em><b>Has Links</b></em>' containment
	 * reference list. The list contents are of type
	 * {@link com.ibm.rdm.collection.rrm.HasLink}. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Has Links</em>' containment reference
	 * list isn't clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Has Links</em>' containment reference
	 *         list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_HasLinks()
	 * @model containment="true"
	 * @generated
	 */
	EList<HasLink> getHasLinks();

	/**
	 * Returns the value of the '<em><b>Project Snapshot</b></em>'
	 * containment reference. <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Project Snapshot</em>' containment reference isn't
	 * clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Project Snapshot</em>' containment reference.
	 * @see #setProjectSnapshot(Artifact)
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_ProjectSnapshot()
	 * @model containment="true"
	 * @generated
	 */
	Artifact getProjectSnapshot();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.collection.ArtifactCollection#getProjectSnapshot <em>Project Snapshot</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Project Snapshot</em>' containment reference.
	 * @see #getProjectSnapshot()
	 * @generated
	 */
	void setProjectSnapshot(Artifact value);

	/**
	 * Returns the value of the '<em><b>Has Attribute Groups</b></em>'
	 * containment reference list. The list contents are of type
	 * {@link com.ibm.rdm.collection.rrm.HasAttributeGroup}. <!--
	 * begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Has Attribute Groups</em>' containment
	 * reference list isn't clear, there really should be more of a description
	 * here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Has Attribute Groups</em>' containment
	 *         reference list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_HasAttributeGroups()
	 * @model containment="true"
	 * @generated
	 */
	EList<HasAttributeGroup> getHasAttributeGroups();

	/**
	 * Returns the value of the '<em><b>Has Attributes</b></em>'
	 * containment reference list. The list contents are of type
	 * {@link com.ibm.rdm.collection.rrm.HasAttribute}. <!-- begin-user-doc
	 * -->
	 * <p>
	 * If the meaning of the '<em>Has Attributes</em>' containment reference
	 * list isn't clear, there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Has Attributes</em>' containment
	 *         reference list.
	 * @see com.ibm.rdm.collection.CollectionPackage#getArtifactCollection_HasAttributes()
	 * @model containment="true"
	 * @generated
	 */
	EList<HasAttribute> getHasAttributes();

	/**
	 * Returns the value of the '<em><b>About</b></em>' attribute.
	 * 
	 * @generated NOT
	 */
	URI getAbout();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.collection.ArtifactCollection#getAbout <em>About</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>About</em>' attribute.
	 * @see #getAbout()
	 * @generated
	 */
	void setAbout(URI value);

	/**
	 * Sets the createdFrom link for the Collection
	 * 
	 * @param ref
	 * @param title
	 * @generated NOT
	 */
	void setCreatedFrom(URI ref, String title);

	/**
	 * Obtains the createdFrom Link
	 * 
	 * @return the {@link com.ibm.rdm.richtext.model.Link} object if there is one
	 * @generated NOT
	 */
	public com.ibm.rdm.richtext.model.Link getCreatedFrom();

	/**
	 * Removes the createdFrom link
	 * 
	 * @generated NOT
	 */
	public com.ibm.rdm.richtext.model.Link removeCreatedFrom();
} // ArtifactCollection

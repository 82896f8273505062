package com.ibm.rdm.requirement;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A representation of the model object '<em><b>Document Root</b></em>'.
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.requirement.DocumentRoot#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.DocumentRoot#getManagedRequirement <em>Managed Requirement</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.DocumentRoot#getRequirement <em>Requirement</em>}</li>
 * </ul>
 *
 * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot()
 */
public interface DocumentRoot extends EObject {
	/**
   * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
   * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
   * @return the value of the '<em>Mixed</em>' attribute list.
   * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot_Mixed()
   */
  FeatureMap getMixed();

  /**
   * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
   * The key is of type {@link java.lang.String},
   * and the value is of type {@link java.lang.String},
   * @return the value of the '<em>XMLNS Prefix Map</em>' map.
   * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot_XMLNSPrefixMap()
   */
  EMap<String, String> getXMLNSPrefixMap();

  /**
   * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
   * The key is of type {@link java.lang.String},
   * and the value is of type {@link java.lang.String},
   * @return the value of the '<em>XSI Schema Location</em>' map.
   * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot_XSISchemaLocation()
   */
  EMap<String, String> getXSISchemaLocation();

  /**
   * Returns the value of the '<em><b>Managed Requirement</b></em>' containment reference.
   * @return the value of the '<em>Managed Requirement</em>' containment reference.
   * @see #setManagedRequirement(ManagedRequirement)
   * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot_ManagedRequirement()
   */
  ManagedRequirement getManagedRequirement();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.DocumentRoot#getManagedRequirement <em>Managed Requirement</em>}' containment reference.
   * @param value the new value of the '<em>Managed Requirement</em>' containment reference.
   * @see #getManagedRequirement()
   */
  void setManagedRequirement(ManagedRequirement value);

  /**
   * Returns the value of the '<em><b>Requirement</b></em>' containment reference.
   * @return the value of the '<em>Requirement</em>' containment reference.
   * @see #setRequirement(Requirement)
   * @see com.ibm.rdm.requirement.RequirementPackage#getDocumentRoot_Requirement()
   */
  Requirement getRequirement();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.DocumentRoot#getRequirement <em>Requirement</em>}' containment reference.
   * @param value the new value of the '<em>Requirement</em>' containment reference.
   * @see #getRequirement()
   */
  void setRequirement(Requirement value);

} // DocumentRoot

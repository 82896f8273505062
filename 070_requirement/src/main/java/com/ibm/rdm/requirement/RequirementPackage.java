package com.ibm.rdm.requirement;

import com.ibm.rdm.requirement.impl.RequirementPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent
 * <ul>
 *   <li>each class,</li>
 *   <li>each feature of each class,</li>
 *   <li>each enum,</li>
 *   <li>and each data type</li>
 * </ul>
 * @see com.ibm.rdm.requirement.RequirementFactory
 */
public interface RequirementPackage extends EPackage {
  /**
   * The package name.
   */
  String eNAME = "requirement";

  /**
   * The package namespace URI.
   */
  String eNS_URI = "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1";

  /**
   * The package namespace prefix.
   */
  String eNS_PREFIX = "requirement";

  /**
   * The singleton instance of the package.
   */
  RequirementPackage eINSTANCE = RequirementPackageImpl.init();

  /**
   * The meta object id for the '{@link com.ibm.rdm.requirement.impl.DocumentRootImpl <em>Document Root</em>}' class.
   * @see com.ibm.rdm.requirement.impl.DocumentRootImpl
   * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getDocumentRoot()
   */
  int DOCUMENT_ROOT = 0;

  /**
   * The feature id for the '<em><b>Mixed</b></em>' attribute list.
   */
  int DOCUMENT_ROOT__MIXED = 0;

  /**
   * The feature id for the '<em><b>XMLNS Prefix Map</b></em>' map.
   */
  int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

  /**
   * The feature id for the '<em><b>XSI Schema Location</b></em>' map.
   */
  int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

  /**
   * The feature id for the '<em><b>Managed Requirement</b></em>' containment reference.
   */
  int DOCUMENT_ROOT__MANAGED_REQUIREMENT = 3;

  /**
   * The feature id for the '<em><b>Requirement</b></em>' containment reference.
   */
  int DOCUMENT_ROOT__REQUIREMENT = 4;

  /**
   * The number of structural features of the '<em>Document Root</em>' class.
   */
  int DOCUMENT_ROOT_FEATURE_COUNT = 5;

  /**
   * The meta object id for the '{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl <em>Managed Requirement</em>}' class.
   * @see com.ibm.rdm.requirement.impl.ManagedRequirementImpl
   * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getManagedRequirement()
   */
  int MANAGED_REQUIREMENT = 1;

  /**
   * The feature id for the '<em><b>Doc Based</b></em>' attribute.
   */
  int MANAGED_REQUIREMENT__DOC_BASED = 0;

  /**
   * The feature id for the '<em><b>Link To Req Pro</b></em>' attribute.
   */
  int MANAGED_REQUIREMENT__LINK_TO_REQ_PRO = 1;

  /**
   * The feature id for the '<em><b>Req Pro Id</b></em>' attribute.
   */
  int MANAGED_REQUIREMENT__REQ_PRO_ID = 2;

  /**
   * The feature id for the '<em><b>Req Pro Tag</b></em>' attribute.
   */
  int MANAGED_REQUIREMENT__REQ_PRO_TAG = 3;

  /**
   * The feature id for the '<em><b>State</b></em>' attribute.
   */
  int MANAGED_REQUIREMENT__STATE = 4;

  /**
   * The number of structural features of the '<em>Managed Requirement</em>' class.
   */
  int MANAGED_REQUIREMENT_FEATURE_COUNT = 5;

  /**
   * The meta object id for the '{@link com.ibm.rdm.requirement.impl.RequirementImpl <em>Requirement</em>}' class.
   * @see com.ibm.rdm.requirement.impl.RequirementImpl
   * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getRequirement()
   */
  int REQUIREMENT = 2;

  /**
   * The feature id for the '<em><b>Annotations</b></em>' feature.
   */
  int REQUIREMENT__ANNOTATIONS = 0;

  /**
   * The feature id for the '<em><b>Links</b></em>' feature.
   */
  int REQUIREMENT__LINKS = 1;

  /**
   * The feature id for the '<em><b>Description</b></em>' attribute.
   */
  int REQUIREMENT__DESCRIPTION = 2;

  /**
   * The feature id for the '<em><b>Name</b></em>' attribute.
   */
  int REQUIREMENT__NAME = 3;

  /**
   * The feature id for the '<em><b>Synopsis</b></em>' attribute.
   */
  int REQUIREMENT__SYNOPSIS = 4;

  /**
   * The feature id for the '<em><b>Identifier</b></em>' attribute.
   */
  int REQUIREMENT__IDENTIFIER = 5;

  /**
   * The feature id for the '<em><b>Title</b></em>' attribute.
   */
  int REQUIREMENT__TITLE = 6;

  /**
   * The feature id for the '<em><b>Id</b></em>' attribute.
   */
  int REQUIREMENT__ID = 7;

  /**
   * The feature id for the '<em><b>Parent Requirement</b></em>' containment reference.
   */
  int REQUIREMENT__PARENT_REQUIREMENT = 8;

  /**
   * The feature id for the '<em><b>Related Requirements</b></em>' containment reference list.
   */
  int REQUIREMENT__RELATED_REQUIREMENTS = 9;

  /**
   * The feature id for the '<em><b>Rich Text Body</b></em>' containment reference.
   */
  int REQUIREMENT__RICH_TEXT_BODY = 10;

  /**
   * The feature id for the '<em><b>Managed Requirement</b></em>' containment reference.
   */
  int REQUIREMENT__MANAGED_REQUIREMENT = 11;

  /**
   * The number of structural features of the '<em>Requirement</em>' class.
   */
  int REQUIREMENT_FEATURE_COUNT = 12;

  /**
   * The meta object id for the '{@link com.ibm.rdm.requirement.State <em>State</em>}' enum.
   * @see com.ibm.rdm.requirement.State
   * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getState()
   */
  int STATE = 3;

  /**
   * The meta object id for the '<em>State Object</em>' data type.
   * @see com.ibm.rdm.requirement.State
   * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getStateObject()
   */
  int STATE_OBJECT = 4;


  /**
   * Returns the meta object for class '{@link com.ibm.rdm.requirement.DocumentRoot <em>Document Root</em>}'.
   * @return the meta object for class '<em>Document Root</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot
   */
  EClass getDocumentRoot();

  /**
   * Returns the meta object for the attribute list '{@link com.ibm.rdm.requirement.DocumentRoot#getMixed <em>Mixed</em>}'.
   * @return the meta object for the attribute list '<em>Mixed</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot#getMixed()
   * @see #getDocumentRoot()
   */
  EAttribute getDocumentRoot_Mixed();

  /**
   * Returns the meta object for the map '{@link com.ibm.rdm.requirement.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
   * @return the meta object for the map '<em>XMLNS Prefix Map</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot#getXMLNSPrefixMap()
   * @see #getDocumentRoot()
   */
  EReference getDocumentRoot_XMLNSPrefixMap();

  /**
   * Returns the meta object for the map '{@link com.ibm.rdm.requirement.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
   * @return the meta object for the map '<em>XSI Schema Location</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot#getXSISchemaLocation()
   * @see #getDocumentRoot()
   */
  EReference getDocumentRoot_XSISchemaLocation();

  /**
   * Returns the meta object for the containment reference '{@link com.ibm.rdm.requirement.DocumentRoot#getManagedRequirement <em>Managed Requirement</em>}'.
   * @return the meta object for the containment reference '<em>Managed Requirement</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot#getManagedRequirement()
   * @see #getDocumentRoot()
   */
  EReference getDocumentRoot_ManagedRequirement();

  /**
   * Returns the meta object for the containment reference '{@link com.ibm.rdm.requirement.DocumentRoot#getRequirement <em>Requirement</em>}'.
   * @return the meta object for the containment reference '<em>Requirement</em>'.
   * @see com.ibm.rdm.requirement.DocumentRoot#getRequirement()
   * @see #getDocumentRoot()
   */
  EReference getDocumentRoot_Requirement();

  /**
   * Returns the meta object for class '{@link com.ibm.rdm.requirement.ManagedRequirement <em>Managed Requirement</em>}'.
   * @return the meta object for class '<em>Managed Requirement</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement
   */
  EClass getManagedRequirement();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.rdm.requirement.ManagedRequirement#isDocBased <em>Doc Based</em>}'.
   * @return the meta object for the attribute '<em>Doc Based</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement#isDocBased()
   * @see #getManagedRequirement()
   */
  EAttribute getManagedRequirement_DocBased();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.rdm.requirement.ManagedRequirement#getLinkToReqPro <em>Link To Req Pro</em>}'.
   * @return the meta object for the attribute '<em>Link To Req Pro</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement#getLinkToReqPro()
   * @see #getManagedRequirement()
   */
  EAttribute getManagedRequirement_LinkToReqPro();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProId <em>Req Pro Id</em>}'.
   * @return the meta object for the attribute '<em>Req Pro Id</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement#getReqProId()
   * @see #getManagedRequirement()
   */
  EAttribute getManagedRequirement_ReqProId();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProTag <em>Req Pro Tag</em>}'.
   * @return the meta object for the attribute '<em>Req Pro Tag</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement#getReqProTag()
   * @see #getManagedRequirement()
   */
  EAttribute getManagedRequirement_ReqProTag();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.rdm.requirement.ManagedRequirement#getState <em>State</em>}'.
   * @return the meta object for the attribute '<em>State</em>'.
   * @see com.ibm.rdm.requirement.ManagedRequirement#getState()
   * @see #getManagedRequirement()
   */
  EAttribute getManagedRequirement_State();

  /**
   * Returns the meta object for class '{@link com.ibm.rdm.requirement.Requirement <em>Requirement</em>}'.
   * @return the meta object for class '<em>Requirement</em>'.
   * @see com.ibm.rdm.requirement.Requirement
   */
  EClass getRequirement();

  /**
   * Returns the meta object for the containment reference '{@link com.ibm.rdm.requirement.Requirement#getParentRequirement <em>Parent Requirement</em>}'.
   * @return the meta object for the containment reference '<em>Parent Requirement</em>'.
   * @see com.ibm.rdm.requirement.Requirement#getParentRequirement()
   * @see #getRequirement()
   */
  EReference getRequirement_ParentRequirement();

  /**
   * Returns the meta object for the containment reference list '{@link com.ibm.rdm.requirement.Requirement#getRelatedRequirements <em>Related Requirements</em>}'.
   * @return the meta object for the containment reference list '<em>Related Requirements</em>'.
   * @see com.ibm.rdm.requirement.Requirement#getRelatedRequirements()
   * @see #getRequirement()
   */
  EReference getRequirement_RelatedRequirements();

  /**
   * Returns the meta object for the containment reference '{@link com.ibm.rdm.requirement.Requirement#getRichTextBody <em>Rich Text Body</em>}'.
   * @return the meta object for the containment reference '<em>Rich Text Body</em>'.
   * @see com.ibm.rdm.requirement.Requirement#getRichTextBody()
   * @see #getRequirement()
   */
  EReference getRequirement_RichTextBody();

  /**
   * Returns the meta object for the containment reference '{@link com.ibm.rdm.requirement.Requirement#getManagedRequirement <em>Managed Requirement</em>}'.
   * @return the meta object for the containment reference '<em>Managed Requirement</em>'.
   * @see com.ibm.rdm.requirement.Requirement#getManagedRequirement()
   * @see #getRequirement()
   */
  EReference getRequirement_ManagedRequirement();

  /**
   * Returns the meta object for enum '{@link com.ibm.rdm.requirement.State <em>State</em>}'.
   * @return the meta object for enum '<em>State</em>'.
   * @see com.ibm.rdm.requirement.State
   */
  EEnum getState();

  /**
   * Returns the meta object for data type '{@link com.ibm.rdm.requirement.State <em>State Object</em>}'.
   * @return the meta object for data type '<em>State Object</em>'.
   * @see com.ibm.rdm.requirement.State
   */
  EDataType getStateObject();

  /**
   * Returns the factory that creates the instances of the model.
   * @return the factory that creates the instances of the model.
   */
  RequirementFactory getRequirementFactory();

  /**
   * Defines literals for the meta objects that represent
   * <ul>
   *   <li>each class,</li>
   *   <li>each feature of each class,</li>
   *   <li>each enum,</li>
   *   <li>and each data type</li>
   * </ul>
   */
  interface Literals {
    /**
     * The meta object literal for the '{@link com.ibm.rdm.requirement.impl.DocumentRootImpl <em>Document Root</em>}' class.
     * @see com.ibm.rdm.requirement.impl.DocumentRootImpl
     * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getDocumentRoot()
     */
    EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

    /**
     * The meta object literal for the '<em><b>Mixed</b></em>' attribute list feature.
     */
    EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

    /**
     * The meta object literal for the '<em><b>XMLNS Prefix Map</b></em>' map feature.
     */
    EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

    /**
     * The meta object literal for the '<em><b>XSI Schema Location</b></em>' map feature.
     */
    EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

    /**
     * The meta object literal for the '<em><b>Managed Requirement</b></em>' containment reference feature.
     */
    EReference DOCUMENT_ROOT__MANAGED_REQUIREMENT = eINSTANCE.getDocumentRoot_ManagedRequirement();

    /**
     * The meta object literal for the '<em><b>Requirement</b></em>' containment reference feature.
     */
    EReference DOCUMENT_ROOT__REQUIREMENT = eINSTANCE.getDocumentRoot_Requirement();

    /**
     * The meta object literal for the '{@link com.ibm.rdm.requirement.impl.ManagedRequirementImpl <em>Managed Requirement</em>}' class.
     * @see com.ibm.rdm.requirement.impl.ManagedRequirementImpl
     * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getManagedRequirement()
     */
    EClass MANAGED_REQUIREMENT = eINSTANCE.getManagedRequirement();

    /**
     * The meta object literal for the '<em><b>Doc Based</b></em>' attribute feature.
     */
    EAttribute MANAGED_REQUIREMENT__DOC_BASED = eINSTANCE.getManagedRequirement_DocBased();

    /**
     * The meta object literal for the '<em><b>Link To Req Pro</b></em>' attribute feature.
     */
    EAttribute MANAGED_REQUIREMENT__LINK_TO_REQ_PRO = eINSTANCE.getManagedRequirement_LinkToReqPro();

    /**
     * The meta object literal for the '<em><b>Req Pro Id</b></em>' attribute feature.
     */
    EAttribute MANAGED_REQUIREMENT__REQ_PRO_ID = eINSTANCE.getManagedRequirement_ReqProId();

    /**
     * The meta object literal for the '<em><b>Req Pro Tag</b></em>' attribute feature.
     */
    EAttribute MANAGED_REQUIREMENT__REQ_PRO_TAG = eINSTANCE.getManagedRequirement_ReqProTag();

    /**
     * The meta object literal for the '<em><b>State</b></em>' attribute feature.
     */
    EAttribute MANAGED_REQUIREMENT__STATE = eINSTANCE.getManagedRequirement_State();

    /**
     * The meta object literal for the '{@link com.ibm.rdm.requirement.impl.RequirementImpl <em>Requirement</em>}' class.
     * @see com.ibm.rdm.requirement.impl.RequirementImpl
     * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getRequirement()
     */
    EClass REQUIREMENT = eINSTANCE.getRequirement();

    /**
     * The meta object literal for the '<em><b>Parent Requirement</b></em>' containment reference feature.
     */
    EReference REQUIREMENT__PARENT_REQUIREMENT = eINSTANCE.getRequirement_ParentRequirement();

    /**
     * The meta object literal for the '<em><b>Related Requirements</b></em>' containment reference list feature.
     */
    EReference REQUIREMENT__RELATED_REQUIREMENTS = eINSTANCE.getRequirement_RelatedRequirements();

    /**
     * The meta object literal for the '<em><b>Rich Text Body</b></em>' containment reference feature.
     */
    EReference REQUIREMENT__RICH_TEXT_BODY = eINSTANCE.getRequirement_RichTextBody();

    /**
     * The meta object literal for the '<em><b>Managed Requirement</b></em>' containment reference feature.
     */
    EReference REQUIREMENT__MANAGED_REQUIREMENT = eINSTANCE.getRequirement_ManagedRequirement();

    /**
     * The meta object literal for the '{@link com.ibm.rdm.requirement.State <em>State</em>}' enum.
     * @see com.ibm.rdm.requirement.State
     * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getState()
     */
    EEnum STATE = eINSTANCE.getState();

    /**
     * The meta object literal for the '<em>State Object</em>' data type.
     * @see com.ibm.rdm.requirement.State
     * @see com.ibm.rdm.requirement.impl.RequirementPackageImpl#getStateObject()
     */
    EDataType STATE_OBJECT = eINSTANCE.getStateObject();

  }

} //RequirementPackage

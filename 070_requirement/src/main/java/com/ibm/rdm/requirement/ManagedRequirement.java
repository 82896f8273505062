package com.ibm.rdm.requirement;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Managed Requirement</b></em>'.
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.requirement.ManagedRequirement#isDocBased <em>Doc Based</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.ManagedRequirement#getLinkToReqPro <em>Link To Req Pro</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProId <em>Req Pro Id</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProTag <em>Req Pro Tag</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.ManagedRequirement#getState <em>State</em>}</li>
 * </ul>
 *
 * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement()
 */
public interface ManagedRequirement extends EObject {
  /**
   * Returns the value of the '<em><b>Doc Based</b></em>' attribute.
   * @return the value of the '<em>Doc Based</em>' attribute.
   * @see #isSetDocBased()
   * @see #unsetDocBased()
   * @see #setDocBased(boolean)
   * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement_DocBased()
   */
  boolean isDocBased();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#isDocBased <em>Doc Based</em>}' attribute.
   * @param value the new value of the '<em>Doc Based</em>' attribute.
   * @see #isSetDocBased()
   * @see #unsetDocBased()
   * @see #isDocBased()
   */
  void setDocBased(boolean value);

  /**
   * Unsets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#isDocBased <em>Doc Based</em>}' attribute.
   * @see #isSetDocBased()
   * @see #isDocBased()
   * @see #setDocBased(boolean)
   */
  void unsetDocBased();

  /**
   * Returns whether the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#isDocBased <em>Doc Based</em>}' attribute is set.
   * @return whether the value of the '<em>Doc Based</em>' attribute is set.
   * @see #unsetDocBased()
   * @see #isDocBased()
   * @see #setDocBased(boolean)
   */
  boolean isSetDocBased();

  /**
   * Returns the value of the '<em><b>Link To Req Pro</b></em>' attribute.
   * @return the value of the '<em>Link To Req Pro</em>' attribute.
   * @see #setLinkToReqPro(String)
   * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement_LinkToReqPro()
   */
  String getLinkToReqPro();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#getLinkToReqPro <em>Link To Req Pro</em>}' attribute.
   * @param value the new value of the '<em>Link To Req Pro</em>' attribute.
   * @see #getLinkToReqPro()
   */
  void setLinkToReqPro(String value);

  /**
   * Returns the value of the '<em><b>Req Pro Id</b></em>' attribute.
   * @return the value of the '<em>Req Pro Id</em>' attribute.
   * @see #setReqProId(String)
   * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement_ReqProId()
   */
  String getReqProId();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProId <em>Req Pro Id</em>}' attribute.
   * @param value the new value of the '<em>Req Pro Id</em>' attribute.
   * @see #getReqProId()
   */
  void setReqProId(String value);

  /**
   * Returns the value of the '<em><b>Req Pro Tag</b></em>' attribute.
   * @return the value of the '<em>Req Pro Tag</em>' attribute.
   * @see #setReqProTag(String)
   * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement_ReqProTag()
   */
  String getReqProTag();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#getReqProTag <em>Req Pro Tag</em>}' attribute.
   * @param value the new value of the '<em>Req Pro Tag</em>' attribute.
   * @see #getReqProTag()
   */
  void setReqProTag(String value);

  /**
   * Returns the value of the '<em><b>State</b></em>' attribute.
   * The literals are from the enumeration {@link com.ibm.rdm.requirement.State}.
   * @return the value of the '<em>State</em>' attribute.
   * @see com.ibm.rdm.requirement.State
   * @see #setState(State)
   * @see com.ibm.rdm.requirement.RequirementPackage#getManagedRequirement_State()
   */
  State getState();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.ManagedRequirement#getState <em>State</em>}' attribute.
   * @param value the new value of the '<em>State</em>' attribute.
   * @see com.ibm.rdm.requirement.State
   * @see #getState()
   */
  void setState(State value);

} // ManagedRequirement

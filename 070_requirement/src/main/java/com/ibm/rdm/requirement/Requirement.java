package com.ibm.rdm.requirement;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>Requirement</b></em>'.
 *
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.requirement.Requirement#getParentRequirement <em>Parent Requirement</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.Requirement#getRelatedRequirements <em>Related Requirements</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.Requirement#getRichTextBody <em>Rich Text Body</em>}</li>
 *   <li>{@link com.ibm.rdm.requirement.Requirement#getManagedRequirement <em>Managed Requirement</em>}</li>
 * </ul>
 *
 * @see com.ibm.rdm.requirement.RequirementPackage#getRequirement()
 */
public interface Requirement extends ArtifactRoot {
	/**
   * Returns the value of the '<em><b>Parent Requirement</b></em>' containment reference.
   * @return the value of the '<em>Parent Requirement</em>' containment reference.
   * @see #setParentRequirement(Link)
   * @see com.ibm.rdm.requirement.RequirementPackage#getRequirement_ParentRequirement()
   */
  Link getParentRequirement();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.Requirement#getParentRequirement <em>Parent Requirement</em>}' containment reference.
   * @param value the new value of the '<em>Parent Requirement</em>' containment reference.
   * @see #getParentRequirement()
   */
  void setParentRequirement(Link value);

  /**
   * Returns the value of the '<em><b>Related Requirements</b></em>' containment reference list.
   * The list contents are of type {@link com.ibm.rdm.richtext.model.Link}.
   * @return the value of the '<em>Related Requirements</em>' containment reference list.
   * @see com.ibm.rdm.requirement.RequirementPackage#getRequirement_RelatedRequirements()
   */
  EList<Link> getRelatedRequirements();

  /**
   * Returns the value of the '<em><b>Rich Text Body</b></em>' containment reference.
   * @return the value of the '<em>Rich Text Body</em>' containment reference.
   * @see #setRichTextBody(Body)
   * @see com.ibm.rdm.requirement.RequirementPackage#getRequirement_RichTextBody()
   */
  Body getRichTextBody();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.Requirement#getRichTextBody <em>Rich Text Body</em>}' containment reference.
   * @param value the new value of the '<em>Rich Text Body</em>' containment reference.
   * @see #getRichTextBody()
   */
  void setRichTextBody(Body value);

  /**
   * Returns the value of the '<em><b>Managed Requirement</b></em>' containment reference.
   * @return the value of the '<em>Managed Requirement</em>' containment reference.
   * @see #setManagedRequirement(ManagedRequirement)
   * @see com.ibm.rdm.requirement.RequirementPackage#getRequirement_ManagedRequirement()
   */
  ManagedRequirement getManagedRequirement();

  /**
   * Sets the value of the '{@link com.ibm.rdm.requirement.Requirement#getManagedRequirement <em>Managed Requirement</em>}' containment reference.
   * @param value the new value of the '<em>Managed Requirement</em>' containment reference.
   * @see #getManagedRequirement()
   */
  void setManagedRequirement(ManagedRequirement value);

} // Requirement

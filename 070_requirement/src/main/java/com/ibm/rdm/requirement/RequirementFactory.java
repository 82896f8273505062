package com.ibm.rdm.requirement;

import com.ibm.rdm.requirement.impl.RequirementFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * @see com.ibm.rdm.requirement.RequirementPackage
 */
public interface RequirementFactory extends EFactory {
  /**
   * The singleton instance of the factory.
   */
  RequirementFactory eINSTANCE = RequirementFactoryImpl.init();

  /**
   * Returns a new object of class '<em>Document Root</em>'.
   * @return a new object of class '<em>Document Root</em>'.
   */
  DocumentRoot createDocumentRoot();

  /**
   * Returns a new object of class '<em>Managed Requirement</em>'.
   * @return a new object of class '<em>Managed Requirement</em>'.
   */
  ManagedRequirement createManagedRequirement();

  /**
   * Returns a new object of class '<em>Requirement</em>'.
   * @return a new object of class '<em>Requirement</em>'.
   */
  Requirement createRequirement();

  /**
   * Returns the package supported by this factory.
   * @return the package supported by this factory.
   */
  RequirementPackage getRequirementPackage();

} //RequirementFactory

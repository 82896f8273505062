package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.VvcmodelFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface VvcmodelFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	VvcmodelFactory eINSTANCE = VvcmodelFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Configuration</em>'.
	 * @generated
	 */
	Configuration createConfiguration();

	/**
	 * Returns a new object of class '<em>ConfigurationHandle</em>'.
	 * @generated
	 */
	ConfigurationHandle createConfigurationHandle();

	/**
	 * Returns a new object of class '<em>Version</em>'.
	 * @generated
	 */
	Version createVersion();

	/**
	 * Returns a new object of class '<em>VersionHandle</em>'.
	 * @generated
	 */
	VersionHandle createVersionHandle();

	/**
	 * Returns a new object of class '<em>Component</em>'.
	 * @generated
	 */
	Component createComponent();

	/**
	 * Returns a new object of class '<em>ComponentHandle</em>'.
	 * @generated
	 */
	ComponentHandle createComponentHandle();

	/**
	 * Returns a new object of class '<em>ChangeSet</em>'.
	 * @generated
	 */
	ChangeSet createChangeSet();

	/**
	 * Returns a new object of class '<em>ChangeSetHandle</em>'.
	 * @generated
	 */
	ChangeSetHandle createChangeSetHandle();

	/**
	 * Returns a new object of class '<em>DeliveredChange</em>'.
	 * @generated
	 */
	DeliveredChange createDeliveredChange();

	/**
	 * Returns a new object of class '<em>DeliveredChangeHandle</em>'.
	 * @generated
	 */
	DeliveredChangeHandle createDeliveredChangeHandle();

	/**
	 * Returns a new object of class '<em>DeliverSessionVersionInfo</em>'.
	 * @generated
	 */
	DeliverSessionVersionInfo createDeliverSessionVersionInfo();

	/**
	 * Returns a new object of class '<em>DeliverSessionVersionInfoHandle</em>'.
	 * @generated
	 */
	DeliverSessionVersionInfoHandle createDeliverSessionVersionInfoHandle();

	/**
	 * Returns a new object of class '<em>DeliverSession</em>'.
	 * @generated
	 */
	DeliverSession createDeliverSession();

	/**
	 * Returns a new object of class '<em>DeliverSessionHandle</em>'.
	 * @generated
	 */
	DeliverSessionHandle createDeliverSessionHandle();

	/**
	 * Returns a new object of class '<em>PLEEnabledProjectAreaId</em>'.
	 * @generated
	 */
	PLEEnabledProjectAreaId createPLEEnabledProjectAreaId();

	/**
	 * Returns a new object of class '<em>PLEEnabledProjectAreaIdHandle</em>'.
	 * @generated
	 */
	PLEEnabledProjectAreaIdHandle createPLEEnabledProjectAreaIdHandle();

	/**
	 * Returns a new object of class '<em>ImplicitArchive</em>'.
	 * @generated
	 */
	ImplicitArchive createImplicitArchive();

	/**
	 * Returns a new object of class '<em>ImplicitArchiveHandle</em>'.
	 * @generated
	 */
	ImplicitArchiveHandle createImplicitArchiveHandle();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	VvcmodelPackage getVvcmodelPackage();
} //VvcmodelFactory

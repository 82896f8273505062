package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.internal.projectmove.impl.ProjectmoveFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface ProjectmoveFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	ProjectmoveFactory eINSTANCE = ProjectmoveFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>URLMapping</em>'.
	 * @generated
	 */
	URLMapping createURLMapping();

	/**
	 * Returns a new object of class '<em>URLMappingHandle</em>'.
	 * @generated
	 */
	URLMappingHandle createURLMappingHandle();

	/**
	 * Returns a new object of class '<em>ProjectMoveStatus</em>'.
	 * @generated
	 */
	ProjectMoveStatus createProjectMoveStatus();

	/**
	 * Returns a new object of class '<em>ProjectMoveStatusHandle</em>'.
	 * @generated
	 */
	ProjectMoveStatusHandle createProjectMoveStatusHandle();

	/**
	 * Returns a new object of class '<em>ProjectInfo</em>'.
	 * @generated
	 */
	ProjectInfo createProjectInfo();

	/**
	 * Returns a new object of class '<em>ProjectMoveComponentDescriptor</em>'.
	 * @generated
	 */
	ProjectMoveComponentDescriptor createProjectMoveComponentDescriptor();

	/**
	 * Returns a new object of class '<em>ProjectMoveComponentDescriptorHandle</em>'.
	 * @generated
	 */
	ProjectMoveComponentDescriptorHandle createProjectMoveComponentDescriptorHandle();

	/**
	 * Returns a new object of class '<em>ProjectMoveDataDescriptor</em>'.
	 * @generated
	 */
	ProjectMoveDataDescriptor createProjectMoveDataDescriptor();

	/**
	 * Returns a new object of class '<em>ProjectMoveDataDescriptorHandle</em>'.
	 * @generated
	 */
	ProjectMoveDataDescriptorHandle createProjectMoveDataDescriptorHandle();

	/**
	 * Returns a new object of class '<em>ItemStatesCopied</em>'.
	 * @generated
	 */
	ItemStatesCopied createItemStatesCopied();

	/**
	 * Returns a new object of class '<em>ItemStatesCopiedHandle</em>'.
	 * @generated
	 */
	ItemStatesCopiedHandle createItemStatesCopiedHandle();

	/**
	 * Returns a new object of class '<em>ItemStatesProcessedCount</em>'.
	 * @generated
	 */
	ItemStatesProcessedCount createItemStatesProcessedCount();

	/**
	 * Returns a new object of class '<em>ItemStatesProcessedCountHandle</em>'.
	 * @generated
	 */
	ItemStatesProcessedCountHandle createItemStatesProcessedCountHandle();

	/**
	 * Returns a new object of class '<em>ComponentAnalysisReport</em>'.
	 * @generated
	 */
	ComponentAnalysisReport createComponentAnalysisReport();

	/**
	 * Returns a new object of class '<em>ComponentAnalysisReportHandle</em>'.
	 * @generated
	 */
	ComponentAnalysisReportHandle createComponentAnalysisReportHandle();

	/**
	 * Returns a new object of class '<em>ReportItem</em>'.
	 * @generated
	 */
	ReportItem createReportItem();

	/**
	 * Returns a new object of class '<em>ReportItemHandle</em>'.
	 * @generated
	 */
	ReportItemHandle createReportItemHandle();

	/**
	 * Returns a new object of class '<em>ItemResolution</em>'.
	 * @generated
	 */
	ItemResolution createItemResolution();

	/**
	 * Returns a new object of class '<em>StackTrace</em>'.
	 * @generated
	 */
	StackTrace createStackTrace();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	ProjectmovePackage getProjectmovePackage();
} //ProjectmoveFactory

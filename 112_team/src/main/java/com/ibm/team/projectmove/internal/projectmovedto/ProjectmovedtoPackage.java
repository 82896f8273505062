package com.ibm.team.projectmove.internal.projectmovedto;

import com.ibm.team.projectmove.internal.projectmovedto.impl.ProjectmovedtoPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see ProjectmovedtoFactory
 * @generated
 */
public interface ProjectmovedtoPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "projectmovedto"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.projectmove.projectmovedto"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "projectmovedto"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	ProjectmovedtoPackage eINSTANCE = ProjectmovedtoPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus <em>ItemCopyStatus</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS = 0;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>CopyStatus</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS__COPY_STATUS = 1;

	/**
	 * The feature id for the '<em><b>CopiedItem</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS__COPIED_ITEM = 2;

	/**
	 * The number of structural features of the '<em>ItemCopyStatus</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO <em>ProjectMoveStatusDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO = 1;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__ID = 1;

	/**
	 * The feature id for the '<em><b>StatusItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__STATUS_ITEM_ID = 2;

	/**
	 * The feature id for the '<em><b>State</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__STATE = 3;

	/**
	 * The feature id for the '<em><b>SourceRepository</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__SOURCE_REPOSITORY = 4;

	/**
	 * The feature id for the '<em><b>TargetRepository</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__TARGET_REPOSITORY = 5;

	/**
	 * The feature id for the '<em><b>EndPoint</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__END_POINT = 6;

	/**
	 * The feature id for the '<em><b>ProjectAreasMoved</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__PROJECT_AREAS_MOVED = 7;

	/**
	 * The feature id for the '<em><b>Phase</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__PHASE = 8;

	/**
	 * The feature id for the '<em><b>StackTrace</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__STACK_TRACE = 9;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO__TYPE = 10;

	/**
	 * The number of structural features of the '<em>ProjectMoveStatusDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_DTO_FEATURE_COUNT = 11;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus <em>LinkCopyStatus</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS = 2;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>LinkToCopy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS__LINK_TO_COPY = 1;

	/**
	 * The feature id for the '<em><b>StatusCode</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS__STATUS_CODE = 2;

	/**
	 * The number of structural features of the '<em>LinkCopyStatus</em>' class.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode <em>ItemCopyStatusCode</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int ITEM_COPY_STATUS_CODE = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode <em>LinkCopyStatusCode</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int LINK_COPY_STATUS_CODE = 4;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus <em>ItemCopyStatus</em>}'.
	 * @generated
	 */
	EClass getItemCopyStatus();

	/**
	 * Returns the meta object for the EAttribute '<em>copyStatus</em>'.
	 * @generated
	 */
	EAttribute getItemCopyStatus_CopyStatus();

	/**
	 * Returns the meta object for the EReference '<em>copiedItem</em>'.
	 * @generated
	 */
	EReference getItemCopyStatus_CopiedItem();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO <em>ProjectMoveStatusDTO</em>}'.
	 * @generated
	 */
	EClass getProjectMoveStatusDTO();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>statusItemId</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_StatusItemId();

	/**
	 * Returns the meta object for the EAttribute '<em>state</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_State();

	/**
	 * Returns the meta object for the EAttribute '<em>sourceRepository</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_SourceRepository();

	/**
	 * Returns the meta object for the EAttribute '<em>targetRepository</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_TargetRepository();

	/**
	 * Returns the meta object for the EAttribute '<em>endPoint</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_EndPoint();

	/**
	 * Returns the meta object for the EReference '<em>projectAreasMoved</em>'.
	 * @generated
	 */
	EReference getProjectMoveStatusDTO_ProjectAreasMoved();

	/**
	 * Returns the meta object for the EAttribute '<em>phase</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_Phase();

	/**
	 * Returns the meta object for the EAttribute '<em>stackTrace</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_StackTrace();

	/**
	 * Returns the meta object for the EAttribute '<em>type</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatusDTO_Type();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus <em>LinkCopyStatus</em>}'.
	 * @generated
	 */
	EClass getLinkCopyStatus();

	/**
	 * Returns the meta object for the EReference '<em>linkToCopy</em>'.
	 * @generated
	 */
	EReference getLinkCopyStatus_LinkToCopy();

	/**
	 * Returns the meta object for the EAttribute '<em>statusCode</em>'.
	 * @generated
	 */
	EAttribute getLinkCopyStatus_StatusCode();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode <em>ItemCopyStatusCode</em>}'.
	 * @generated
	 */
	EEnum getItemCopyStatusCode();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode <em>LinkCopyStatusCode</em>}'.
	 * @generated
	 */
	EEnum getLinkCopyStatusCode();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	ProjectmovedtoFactory getProjectmovedtoFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus <em>ItemCopyStatus</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_COPY_STATUS = eINSTANCE.getItemCopyStatus();

		/**
		 * The meta object literal for the '<em><b>CopyStatus</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_COPY_STATUS__COPY_STATUS = eINSTANCE.getItemCopyStatus_CopyStatus();

		/**
		 * The meta object literal for the '<em><b>CopiedItem</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_COPY_STATUS__COPIED_ITEM = eINSTANCE.getItemCopyStatus_CopiedItem();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO <em>ProjectMoveStatusDTO</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_STATUS_DTO = eINSTANCE.getProjectMoveStatusDTO();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__ID = eINSTANCE.getProjectMoveStatusDTO_Id();

		/**
		 * The meta object literal for the '<em><b>StatusItemId</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__STATUS_ITEM_ID = eINSTANCE.getProjectMoveStatusDTO_StatusItemId();

		/**
		 * The meta object literal for the '<em><b>State</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__STATE = eINSTANCE.getProjectMoveStatusDTO_State();

		/**
		 * The meta object literal for the '<em><b>SourceRepository</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__SOURCE_REPOSITORY = eINSTANCE.getProjectMoveStatusDTO_SourceRepository();

		/**
		 * The meta object literal for the '<em><b>TargetRepository</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__TARGET_REPOSITORY = eINSTANCE.getProjectMoveStatusDTO_TargetRepository();

		/**
		 * The meta object literal for the '<em><b>EndPoint</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__END_POINT = eINSTANCE.getProjectMoveStatusDTO_EndPoint();

		/**
		 * The meta object literal for the '<em><b>ProjectAreasMoved</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_MOVE_STATUS_DTO__PROJECT_AREAS_MOVED = eINSTANCE.getProjectMoveStatusDTO_ProjectAreasMoved();

		/**
		 * The meta object literal for the '<em><b>Phase</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__PHASE = eINSTANCE.getProjectMoveStatusDTO_Phase();

		/**
		 * The meta object literal for the '<em><b>StackTrace</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__STACK_TRACE = eINSTANCE.getProjectMoveStatusDTO_StackTrace();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS_DTO__TYPE = eINSTANCE.getProjectMoveStatusDTO_Type();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus <em>LinkCopyStatus</em>}' EClass.
		 * @generated
		 */
		EClass LINK_COPY_STATUS = eINSTANCE.getLinkCopyStatus();

		/**
		 * The meta object literal for the '<em><b>LinkToCopy</b></em>' feature.
		 * @generated
		 */
		EReference LINK_COPY_STATUS__LINK_TO_COPY = eINSTANCE.getLinkCopyStatus_LinkToCopy();

		/**
		 * The meta object literal for the '<em><b>StatusCode</b></em>' feature.
		 * @generated
		 */
		EAttribute LINK_COPY_STATUS__STATUS_CODE = eINSTANCE.getLinkCopyStatus_StatusCode();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode <em>ItemCopyStatusCode</em>}' EEnum.
		 * @generated
		 */
		EEnum ITEM_COPY_STATUS_CODE = eINSTANCE.getItemCopyStatusCode();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode <em>LinkCopyStatusCode</em>}' EEnum.
		 * @generated
		 */
		EEnum LINK_COPY_STATUS_CODE = eINSTANCE.getLinkCopyStatusCode();
	}

} //ProjectmovedtoPackage

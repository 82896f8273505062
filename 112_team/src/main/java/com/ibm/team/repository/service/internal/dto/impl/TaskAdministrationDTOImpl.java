package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO;
import com.ibm.team.repository.service.internal.dto.ScheduledTaskDTO;
import com.ibm.team.repository.service.internal.dto.TaskAdministrationDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>TaskAdministrationDTO</b></em>'.
 * @generated
 */
public class TaskAdministrationDTOImpl extends EObjectImpl implements TaskAdministrationDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.TASK_ADMINISTRATION_DTO.getFeatureID(DtoPackage.Literals.TASK_ADMINISTRATION_DTO__SCHEDULED_TASK_DT_OS) - 0;

	/**
	 * The cached value of the '{@link #getScheduledTaskDTOs() <em>ScheduledTaskDTOs</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList scheduledTaskDTOs;

	/**
	 * The cached value of the '{@link #getPostOutermostTransactionTaskDTOs() <em>PostOutermostTransactionTaskDTOs</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList postOutermostTransactionTaskDTOs;

	/**
	 * @generated
	 */
	protected TaskAdministrationDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.TASK_ADMINISTRATION_DTO;
	}

	/**
	 * @generated
	 */
	public List getScheduledTaskDTOs() {
		if (scheduledTaskDTOs == null) {
			scheduledTaskDTOs = new EObjectResolvingEList.Unsettable(ScheduledTaskDTO.class, this, 0 + EOFFSET_CORRECTION);
		}
		return scheduledTaskDTOs;
	}

	/**
	 * @generated
	 */
	public void unsetScheduledTaskDTOs() {
		if (scheduledTaskDTOs != null) ((InternalEList.Unsettable)scheduledTaskDTOs).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetScheduledTaskDTOs() {
		return scheduledTaskDTOs != null && ((InternalEList.Unsettable)scheduledTaskDTOs).isSet();
	}

	/**
	 * @generated
	 */
	public List getPostOutermostTransactionTaskDTOs() {
		if (postOutermostTransactionTaskDTOs == null) {
			postOutermostTransactionTaskDTOs = new EObjectResolvingEList.Unsettable(PostOutermostTransactionTaskDTO.class, this, 1 + EOFFSET_CORRECTION);
		}
		return postOutermostTransactionTaskDTOs;
	}

	/**
	 * @generated
	 */
	public void unsetPostOutermostTransactionTaskDTOs() {
		if (postOutermostTransactionTaskDTOs != null) ((InternalEList.Unsettable)postOutermostTransactionTaskDTOs).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetPostOutermostTransactionTaskDTOs() {
		return postOutermostTransactionTaskDTOs != null && ((InternalEList.Unsettable)postOutermostTransactionTaskDTOs).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getScheduledTaskDTOs();
			case 1:
				return getPostOutermostTransactionTaskDTOs();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				getScheduledTaskDTOs().clear();
				getScheduledTaskDTOs().addAll((Collection)newValue);
				return;
			case 1:
				getPostOutermostTransactionTaskDTOs().clear();
				getPostOutermostTransactionTaskDTOs().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				unsetScheduledTaskDTOs();
				return;
			case 1:
				unsetPostOutermostTransactionTaskDTOs();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return isSetScheduledTaskDTOs();
			case 1:
				return isSetPostOutermostTransactionTaskDTOs();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == TaskAdministrationDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //TaskAdministrationDTOImpl

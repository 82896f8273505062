package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Relationship</b></em>'.
 * @generated
 */
public class RelationshipImpl extends MapElementImpl implements Relationship {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.RELATIONSHIP.getFeatureID(RdbmapPackage.Literals.RELATIONSHIP__PARENT) - 0;

	/**
	 * The cached value of the '{@link #getParent() <em>Parent</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected TableMap parent;

	/**
	 * The flag representing whether the Parent reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PARENT_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getChild() <em>Child</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ChildTableMap child;

	/**
	 * The flag representing whether the Child reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHILD_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getParentColumns() <em>ParentColumns</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<ColumnMap> parentColumns;

	/**
	 * The cached value of the '{@link #getChildColumns() <em>ChildColumns</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<ColumnMap> childColumns;

	/**
	 * @generated
	 */
	protected RelationshipImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.RELATIONSHIP;
	}

	/**
	 * @generated
	 */
	public TableMap getParent() {
		if (parent != null && ((EObject)parent).eIsProxy()) {
			InternalEObject oldParent = (InternalEObject)parent;
			parent = (TableMap)eResolveProxy(oldParent);
			if (parent != oldParent) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 0 + EOFFSET_CORRECTION, oldParent, parent));
			}
		}
		return parent;
	}

	/**
	 * @generated
	 */
	public TableMap basicGetParent() {
		return parent;
	}

	/**
	 * @generated
	 */
	public void setParent(TableMap newParent) {
		TableMap oldParent = parent;
		parent = newParent;
		boolean oldParentESet = (ALL_FLAGS & PARENT_ESETFLAG) != 0;
		ALL_FLAGS |= PARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldParent, parent, !oldParentESet));
	}

	/**
	 * @generated
	 */
	public void unsetParent() {
		TableMap oldParent = parent;
		boolean oldParentESet = (ALL_FLAGS & PARENT_ESETFLAG) != 0;
		parent = null;
		ALL_FLAGS &= ~PARENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldParent, null, oldParentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetParent() {
		return (ALL_FLAGS & PARENT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ChildTableMap getChild() {
		if (child != null && ((EObject)child).eIsProxy()) {
			InternalEObject oldChild = (InternalEObject)child;
			child = (ChildTableMap)eResolveProxy(oldChild);
			if (child != oldChild) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1 + EOFFSET_CORRECTION, oldChild, child));
			}
		}
		return child;
	}

	/**
	 * @generated
	 */
	public ChildTableMap basicGetChild() {
		return child;
	}

	/**
	 * @generated
	 */
	public void setChild(ChildTableMap newChild) {
		ChildTableMap oldChild = child;
		child = newChild;
		boolean oldChildESet = (ALL_FLAGS & CHILD_ESETFLAG) != 0;
		ALL_FLAGS |= CHILD_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldChild, child, !oldChildESet));
	}

	/**
	 * @generated
	 */
	public void unsetChild() {
		ChildTableMap oldChild = child;
		boolean oldChildESet = (ALL_FLAGS & CHILD_ESETFLAG) != 0;
		child = null;
		ALL_FLAGS &= ~CHILD_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldChild, null, oldChildESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChild() {
		return (ALL_FLAGS & CHILD_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public EList<ColumnMap> getParentColumns() {
		if (parentColumns == null) {
			parentColumns = new EObjectResolvingEList.Unsettable<ColumnMap>(ColumnMap.class, this, 2 + EOFFSET_CORRECTION);
		}
		return parentColumns;
	}

	/**
	 * @generated
	 */
	public void unsetParentColumns() {
		if (parentColumns != null) ((InternalEList.Unsettable)parentColumns).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetParentColumns() {
		return parentColumns != null && ((InternalEList.Unsettable)parentColumns).isSet();
	}

	/**
	 * @generated
	 */
	public EList<ColumnMap> getChildColumns() {
		if (childColumns == null) {
			childColumns = new EObjectResolvingEList.Unsettable<ColumnMap>(ColumnMap.class, this, 3 + EOFFSET_CORRECTION);
		}
		return childColumns;
	}

	/**
	 * @generated
	 */
	public void unsetChildColumns() {
		if (childColumns != null) ((InternalEList.Unsettable)childColumns).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetChildColumns() {
		return childColumns != null && ((InternalEList.Unsettable)childColumns).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				if (resolve) return getParent();
				return basicGetParent();
			case 1:
				if (resolve) return getChild();
				return basicGetChild();
			case 2:
				return getParentColumns();
			case 3:
				return getChildColumns();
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
				setParent((TableMap)newValue);
				return;
			case 1:
				setChild((ChildTableMap)newValue);
				return;
			case 2:
				getParentColumns().clear();
				getParentColumns().addAll((Collection)newValue);
				return;
			case 3:
				getChildColumns().clear();
				getChildColumns().addAll((Collection)newValue);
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
				unsetParent();
				return;
			case 1:
				unsetChild();
				return;
			case 2:
				unsetParentColumns();
				return;
			case 3:
				unsetChildColumns();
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
				return isSetParent();
			case 1:
				return isSetChild();
			case 2:
				return isSetParentColumns();
			case 3:
				return isSetChildColumns();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Relationship.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		return getChild() == null ? "" : getChild().computeFeaturePath(); //$NON-NLS-1$
	}
} //RelationshipImpl

package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.BigDecimalExtensionEntry;
import com.ibm.team.repository.common.model.BooleanExtensionEntry;
import com.ibm.team.repository.common.model.IntExtensionEntry;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.LargeStringExtensionEntry;
import com.ibm.team.repository.common.model.LongExtensionEntry;
import com.ibm.team.repository.common.model.MediumStringExtensionEntry;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.StringExtensionEntry;
import com.ibm.team.repository.common.model.TimestampExtensionEntry;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Item</b></em>'.
 * @generated
 */
public abstract class ItemImpl extends ItemHandleImpl implements Item {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.ITEM.getFeatureID(RepositoryPackage.Literals.ITEM__CONTEXT_ID) - 3;

	/**
	 * The default value of the '{@link #getContextId() <em>ContextId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID CONTEXT_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContextId() <em>ContextId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID contextId = CONTEXT_ID_EDEFAULT;

	/**
	 * The flag representing whether the ContextId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTEXT_ID_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getModified() <em>Modified</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp MODIFIED_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getModified() <em>Modified</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp modified = MODIFIED_EDEFAULT;

	/**
	 * The flag representing whether the Modified attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MODIFIED_ESETFLAG = 1 << 5;

	/**
	 * The cached value of the '{@link #getModifiedBy() <em>ModifiedBy</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IContributorHandle modifiedBy;

	/**
	 * The flag representing whether the ModifiedBy reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MODIFIED_BY_ESETFLAG = 1 << 6;

	/**
	 * The cached value of the '{@link #getStringExtensions() <em>StringExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList stringExtensions;

	/**
	 * The cached value of the '{@link #getIntExtensions() <em>IntExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList intExtensions;

	/**
	 * The cached value of the '{@link #getBooleanExtensions() <em>BooleanExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList booleanExtensions;

	/**
	 * The cached value of the '{@link #getTimestampExtensions() <em>TimestampExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList timestampExtensions;

	/**
	 * The cached value of the '{@link #getLongExtensions() <em>LongExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList longExtensions;

	/**
	 * The cached value of the '{@link #getLargeStringExtensions() <em>LargeStringExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList largeStringExtensions;

	/**
	 * The cached value of the '{@link #getMediumStringExtensions() <em>MediumStringExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList mediumStringExtensions;

	/**
	 * The cached value of the '{@link #getBigDecimalExtensions() <em>BigDecimalExtensions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList bigDecimalExtensions;

	/**
	 * @generated
	 */
	protected ItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.ITEM;
	}

	/**
	 * @generated
	 */
	public UUID getContextId() {
		return contextId;
	}

	/**
	 * @generated
	 */
	public void setContextId(UUID newContextId) {
		UUID oldContextId = contextId;
		contextId = newContextId;
		boolean oldContextIdESet = (ALL_FLAGS & CONTEXT_ID_ESETFLAG) != 0;
		ALL_FLAGS |= CONTEXT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldContextId, contextId, !oldContextIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetContextId() {
		UUID oldContextId = contextId;
		boolean oldContextIdESet = (ALL_FLAGS & CONTEXT_ID_ESETFLAG) != 0;
		contextId = CONTEXT_ID_EDEFAULT;
		ALL_FLAGS &= ~CONTEXT_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldContextId, CONTEXT_ID_EDEFAULT, oldContextIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContextId() {
		return (ALL_FLAGS & CONTEXT_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Timestamp getModified() {
		return modified;
	}

	/**
	 * @generated
	 */
	public void setModified(Timestamp newModified) {
		Timestamp oldModified = modified;
		modified = newModified;
		boolean oldModifiedESet = (ALL_FLAGS & MODIFIED_ESETFLAG) != 0;
		ALL_FLAGS |= MODIFIED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldModified, modified, !oldModifiedESet));
	}

	/**
	 * @generated
	 */
	public void unsetModified() {
		Timestamp oldModified = modified;
		boolean oldModifiedESet = (ALL_FLAGS & MODIFIED_ESETFLAG) != 0;
		modified = MODIFIED_EDEFAULT;
		ALL_FLAGS &= ~MODIFIED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldModified, MODIFIED_EDEFAULT, oldModifiedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetModified() {
		return (ALL_FLAGS & MODIFIED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IContributorHandle getModifiedBy() {
		if (modifiedBy != null && ((EObject)modifiedBy).eIsProxy()) {
			InternalEObject oldModifiedBy = (InternalEObject)modifiedBy;
			modifiedBy = (IContributorHandle)eResolveProxy(oldModifiedBy);
			if (modifiedBy != oldModifiedBy) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 5 + EOFFSET_CORRECTION, oldModifiedBy, modifiedBy));
			}
		}
		return modifiedBy;
	}

	/**
	 * @generated
	 */
	public IContributorHandle basicGetModifiedBy() {
		return modifiedBy;
	}

	/**
	 * @generated
	 */
	public void setModifiedBy(IContributorHandle newModifiedBy) {
		IContributorHandle oldModifiedBy = modifiedBy;
		modifiedBy = newModifiedBy;
		boolean oldModifiedByESet = (ALL_FLAGS & MODIFIED_BY_ESETFLAG) != 0;
		ALL_FLAGS |= MODIFIED_BY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldModifiedBy, modifiedBy, !oldModifiedByESet));
	}

	/**
	 * @generated
	 */
	public void unsetModifiedBy() {
		IContributorHandle oldModifiedBy = modifiedBy;
		boolean oldModifiedByESet = (ALL_FLAGS & MODIFIED_BY_ESETFLAG) != 0;
		modifiedBy = null;
		ALL_FLAGS &= ~MODIFIED_BY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldModifiedBy, null, oldModifiedByESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetModifiedBy() {
		return (ALL_FLAGS & MODIFIED_BY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getStringExtensions() {
		if (stringExtensions == null) {
			stringExtensions = new EObjectContainmentEList.Unsettable(StringExtensionEntry.class, this, 6 + EOFFSET_CORRECTION);
		}
		return stringExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetStringExtensions() {
		if (stringExtensions != null) ((InternalEList.Unsettable)stringExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetStringExtensions() {
		return stringExtensions != null && ((InternalEList.Unsettable)stringExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getIntExtensions() {
		if (intExtensions == null) {
			intExtensions = new EObjectContainmentEList.Unsettable(IntExtensionEntry.class, this, 7 + EOFFSET_CORRECTION);
		}
		return intExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetIntExtensions() {
		if (intExtensions != null) ((InternalEList.Unsettable)intExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetIntExtensions() {
		return intExtensions != null && ((InternalEList.Unsettable)intExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getBooleanExtensions() {
		if (booleanExtensions == null) {
			booleanExtensions = new EObjectContainmentEList.Unsettable(BooleanExtensionEntry.class, this, 8 + EOFFSET_CORRECTION);
		}
		return booleanExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetBooleanExtensions() {
		if (booleanExtensions != null) ((InternalEList.Unsettable)booleanExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetBooleanExtensions() {
		return booleanExtensions != null && ((InternalEList.Unsettable)booleanExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getTimestampExtensions() {
		if (timestampExtensions == null) {
			timestampExtensions = new EObjectContainmentEList.Unsettable(TimestampExtensionEntry.class, this, 9 + EOFFSET_CORRECTION);
		}
		return timestampExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetTimestampExtensions() {
		if (timestampExtensions != null) ((InternalEList.Unsettable)timestampExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetTimestampExtensions() {
		return timestampExtensions != null && ((InternalEList.Unsettable)timestampExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getLongExtensions() {
		if (longExtensions == null) {
			longExtensions = new EObjectContainmentEList.Unsettable(LongExtensionEntry.class, this, 10 + EOFFSET_CORRECTION);
		}
		return longExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetLongExtensions() {
		if (longExtensions != null) ((InternalEList.Unsettable)longExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetLongExtensions() {
		return longExtensions != null && ((InternalEList.Unsettable)longExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getLargeStringExtensions() {
		if (largeStringExtensions == null) {
			largeStringExtensions = new EObjectContainmentEList.Unsettable(LargeStringExtensionEntry.class, this, 11 + EOFFSET_CORRECTION);
		}
		return largeStringExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetLargeStringExtensions() {
		if (largeStringExtensions != null) ((InternalEList.Unsettable)largeStringExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetLargeStringExtensions() {
		return largeStringExtensions != null && ((InternalEList.Unsettable)largeStringExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getMediumStringExtensions() {
		if (mediumStringExtensions == null) {
			mediumStringExtensions = new EObjectContainmentEList.Unsettable(MediumStringExtensionEntry.class, this, 12 + EOFFSET_CORRECTION);
		}
		return mediumStringExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetMediumStringExtensions() {
		if (mediumStringExtensions != null) ((InternalEList.Unsettable)mediumStringExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetMediumStringExtensions() {
		return mediumStringExtensions != null && ((InternalEList.Unsettable)mediumStringExtensions).isSet();
	}

	/**
	 * @generated
	 */
	public List getBigDecimalExtensions() {
		if (bigDecimalExtensions == null) {
			bigDecimalExtensions = new EObjectContainmentEList.Unsettable(BigDecimalExtensionEntry.class, this, 13 + EOFFSET_CORRECTION);
		}
		return bigDecimalExtensions;
	}

	/**
	 * @generated
	 */
	public void unsetBigDecimalExtensions() {
		if (bigDecimalExtensions != null) ((InternalEList.Unsettable)bigDecimalExtensions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetBigDecimalExtensions() {
		return bigDecimalExtensions != null && ((InternalEList.Unsettable)bigDecimalExtensions).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 6:
				return ((InternalEList)getStringExtensions()).basicRemove(otherEnd, msgs);
			case 7:
				return ((InternalEList)getIntExtensions()).basicRemove(otherEnd, msgs);
			case 8:
				return ((InternalEList)getBooleanExtensions()).basicRemove(otherEnd, msgs);
			case 9:
				return ((InternalEList)getTimestampExtensions()).basicRemove(otherEnd, msgs);
			case 10:
				return ((InternalEList)getLongExtensions()).basicRemove(otherEnd, msgs);
			case 11:
				return ((InternalEList)getLargeStringExtensions()).basicRemove(otherEnd, msgs);
			case 12:
				return ((InternalEList)getMediumStringExtensions()).basicRemove(otherEnd, msgs);
			case 13:
				return ((InternalEList)getBigDecimalExtensions()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				return getContextId();
			case 4:
				return getModified();
			case 5:
				if (resolve) return getModifiedBy();
				return basicGetModifiedBy();
			case 6:
				return getStringExtensions();
			case 7:
				return getIntExtensions();
			case 8:
				return getBooleanExtensions();
			case 9:
				return getTimestampExtensions();
			case 10:
				return getLongExtensions();
			case 11:
				return getLargeStringExtensions();
			case 12:
				return getMediumStringExtensions();
			case 13:
				return getBigDecimalExtensions();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				setContextId((UUID)newValue);
				return;
			case 4:
				setModified((Timestamp)newValue);
				return;
			case 5:
				setModifiedBy((IContributorHandle)newValue);
				return;
			case 6:
				getStringExtensions().clear();
				getStringExtensions().addAll((Collection)newValue);
				return;
			case 7:
				getIntExtensions().clear();
				getIntExtensions().addAll((Collection)newValue);
				return;
			case 8:
				getBooleanExtensions().clear();
				getBooleanExtensions().addAll((Collection)newValue);
				return;
			case 9:
				getTimestampExtensions().clear();
				getTimestampExtensions().addAll((Collection)newValue);
				return;
			case 10:
				getLongExtensions().clear();
				getLongExtensions().addAll((Collection)newValue);
				return;
			case 11:
				getLargeStringExtensions().clear();
				getLargeStringExtensions().addAll((Collection)newValue);
				return;
			case 12:
				getMediumStringExtensions().clear();
				getMediumStringExtensions().addAll((Collection)newValue);
				return;
			case 13:
				getBigDecimalExtensions().clear();
				getBigDecimalExtensions().addAll((Collection)newValue);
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
			case 3:
				unsetContextId();
				return;
			case 4:
				unsetModified();
				return;
			case 5:
				unsetModifiedBy();
				return;
			case 6:
				unsetStringExtensions();
				return;
			case 7:
				unsetIntExtensions();
				return;
			case 8:
				unsetBooleanExtensions();
				return;
			case 9:
				unsetTimestampExtensions();
				return;
			case 10:
				unsetLongExtensions();
				return;
			case 11:
				unsetLargeStringExtensions();
				return;
			case 12:
				unsetMediumStringExtensions();
				return;
			case 13:
				unsetBigDecimalExtensions();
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
			case 3:
				return isSetContextId();
			case 4:
				return isSetModified();
			case 5:
				return isSetModifiedBy();
			case 6:
				return isSetStringExtensions();
			case 7:
				return isSetIntExtensions();
			case 8:
				return isSetBooleanExtensions();
			case 9:
				return isSetTimestampExtensions();
			case 10:
				return isSetLongExtensions();
			case 11:
				return isSetLargeStringExtensions();
			case 12:
				return isSetMediumStringExtensions();
			case 13:
				return isSetBigDecimalExtensions();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IItem.class) {
			return -1;
		}
		if (baseClass == Item.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
				case 8: return 8 + EOFFSET_CORRECTION;
				case 9: return 9 + EOFFSET_CORRECTION;
				case 10: return 10 + EOFFSET_CORRECTION;
				case 11: return 11 + EOFFSET_CORRECTION;
				case 12: return 12 + EOFFSET_CORRECTION;
				case 13: return 13 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (contextId: ");
		if ((ALL_FLAGS & CONTEXT_ID_ESETFLAG) != 0) result.append(contextId); else result.append("<unset>");
		result.append(", modified: ");
		if ((ALL_FLAGS & MODIFIED_ESETFLAG) != 0) result.append(modified); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * Whether this item is a working copy that may be changed and saved.
	 * @generated NOT
	 */
	protected boolean workingCopy;

	/**
	 * Whether some properties of this copy were removed because the reader may not see them.
	 * @generated NOT
	 */
	protected boolean redactedCopy;

	/**
	 * Whether all properties of this item were fetched.
	 * @generated NOT
	 */
	protected boolean complete = true;

	/**
	 * @generated NOT
	 */
	@Override
	public IItem getFullState() {
		return this;
	}

	/**
	 * @generated NOT
	 */
	public IItemHandle getItemHandle() {
		return getItemType().createItemHandle(getItemId(), null);
	}

	/**
	 * @generated NOT
	 */
	public IItemHandle getStateHandle() {
		return getItemType().createItemHandle(getItemId(), getStateId());
	}

	/**
	 * @generated NOT
	 */
	public Timestamp modified() {
		return getModified();
	}

	/**
	 * @generated NOT
	 */
	public boolean isWorkingCopy() {
		return workingCopy;
	}

	/**
	 * @generated NOT
	 */
	public void setWorkingCopy(boolean workingCopy) {
		this.workingCopy = workingCopy;
	}

	/**
	 * @generated NOT
	 */
	public boolean isRedactedCopy() {
		return redactedCopy;
	}

	/**
	 * @generated NOT
	 */
	public void setRedactedCopy(boolean redactedCopy) {
		this.redactedCopy = redactedCopy;
	}

	/**
	 * An item is new while no stored state stands behind it.
	 * @generated NOT
	 */
	public boolean isNewItem() {
		return getStateId() == null;
	}

	/**
	 * @generated NOT
	 */
	public boolean isComplete() {
		return complete;
	}

	/**
	 * @generated NOT
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * Makes this a new item: a fresh item id, no state yet, and a working copy. A new item is
	 * complete: each of its stored single-valued attributes holds a value, its default until set
	 * (only a partially fetched item has unset ones).
	 * @generated NOT
	 */
	public void initNew() {
		setItemId(UUID.generate());
		setWorkingCopy(true);
		for (EAttribute attribute : eClass().getEAllAttributes()) {
			if (attribute.isUnsettable() && !attribute.isMany() && !attribute.isTransient() && !attribute.isDerived()
					&& !eIsSet(attribute)) {
				eSet(attribute, attribute.getDefaultValue());
			}
		}
	}

	/**
	 * Returns a copy of this state that can be changed and saved as its successor.
	 * @generated NOT
	 */
	public IItem getWorkingCopy() {
		ItemImpl copy = EcoreUtil.copy(this);
		copy.setWorkingCopy(true);
		copy.setComplete(complete);
		copy.setRedactedCopy(redactedCopy);
		copy.initWorkingCopy(this);
		return copy;
	}

	/**
	 * Records in a fresh working copy which stored state it was taken from.
	 * @generated NOT
	 */
	protected void initWorkingCopy(ItemImpl original) {
		// only items that keep a predecessor record it
	}

	/**
	 * Brings properties computed from others up to date; items with such properties override it.
	 * @generated NOT
	 */
	public void fixDerivedProperties() {
		// no derived properties
	}

	/**
	 * @generated NOT
	 */
	public void makeImmutable() {
		setImmutable(true);
	}

	/**
	 * @generated NOT
	 */
	public void protect() {
		setImmutable(true);
	}

	/**
	 * Returns the value of the named property, or null when this item has no such property.
	 * @generated NOT
	 */
	public Object getPropertyValue(String propertyName) {
		EStructuralFeature feature = eClass().getEStructuralFeature(propertyName);
		return feature == null ? null : eGet(feature);
	}

	/**
	 * @generated NOT
	 */
	public Object getAdapter(Class adapter) {
		return adapter != null && adapter.isInstance(this) ? this : null;
	}

	/**
	 * The extension entry lists, each with the name of its feature.
	 * @generated NOT
	 */
	private List[] extensionLists() {
		return new List[] {getStringExtensions(), getMediumStringExtensions(), getLargeStringExtensions(), getIntExtensions(),
				getLongExtensions(), getBooleanExtensions(), getBigDecimalExtensions(), getTimestampExtensions()};
	}

	/**
	 * @generated NOT
	 */
	private static EObject findEntry(List entries, String key) {
		for (Object entry : entries) {
			EObject e = (EObject)entry;
			if (key.equals(e.eGet(e.eClass().getEStructuralFeature("key")))) { //$NON-NLS-1$
				return e;
			}
		}
		return null;
	}

	/**
	 * @generated NOT
	 */
	private static Object extension(List entries, String key) {
		EObject entry = findEntry(entries, key);
		return entry == null ? null : entry.eGet(entry.eClass().getEStructuralFeature("value")); //$NON-NLS-1$
	}

	/**
	 * Sets the value kept under the key; a null value removes the entry.
	 * @generated NOT
	 */
	private static void setExtension(List entries, EClass entryClass, String key, Object value) {
		EObject entry = findEntry(entries, key);
		if (value == null) {
			if (entry != null) entries.remove(entry);
			return;
		}
		if (entry == null) {
			entry = RepositoryFactory.eINSTANCE.create(entryClass);
			entry.eSet(entryClass.getEStructuralFeature("key"), key); //$NON-NLS-1$
			entries.add(entry);
		}
		entry.eSet(entryClass.getEStructuralFeature("value"), value); //$NON-NLS-1$
	}

	/**
	 * @generated NOT
	 */
	public Set<String> getExtensionKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		for (List entries : extensionLists()) {
			for (Object entry : entries) {
				EObject e = (EObject)entry;
				keys.add((String)e.eGet(e.eClass().getEStructuralFeature("key"))); //$NON-NLS-1$
			}
		}
		return keys;
	}

	/** @generated NOT */
	public boolean isStringExtensionSet(String key) { return findEntry(getStringExtensions(), key) != null; }
	/** @generated NOT */
	public String getStringExtension(String key) { return (String)extension(getStringExtensions(), key); }
	/** @generated NOT */
	public void setStringExtension(String key, String value) { setExtension(getStringExtensions(), RepositoryPackage.Literals.STRING_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isMediumStringExtensionSet(String key) { return findEntry(getMediumStringExtensions(), key) != null; }
	/** @generated NOT */
	public String getMediumStringExtension(String key) { return (String)extension(getMediumStringExtensions(), key); }
	/** @generated NOT */
	public void setMediumStringExtension(String key, String value) { setExtension(getMediumStringExtensions(), RepositoryPackage.Literals.MEDIUM_STRING_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isLargeStringExtensionSet(String key) { return findEntry(getLargeStringExtensions(), key) != null; }
	/** @generated NOT */
	public String getLargeStringExtension(String key) { return (String)extension(getLargeStringExtensions(), key); }
	/** @generated NOT */
	public void setLargeStringExtension(String key, String value) { setExtension(getLargeStringExtensions(), RepositoryPackage.Literals.LARGE_STRING_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isIntExtensionSet(String key) { return findEntry(getIntExtensions(), key) != null; }
	/** @generated NOT */
	public Integer getIntExtension(String key) { return (Integer)extension(getIntExtensions(), key); }
	/** @generated NOT */
	public void setIntExtension(String key, Integer value) { setExtension(getIntExtensions(), RepositoryPackage.Literals.INT_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isLongExtensionSet(String key) { return findEntry(getLongExtensions(), key) != null; }
	/** @generated NOT */
	public Long getLongExtension(String key) { return (Long)extension(getLongExtensions(), key); }
	/** @generated NOT */
	public void setLongExtension(String key, Long value) { setExtension(getLongExtensions(), RepositoryPackage.Literals.LONG_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isBooleanExtensionSet(String key) { return findEntry(getBooleanExtensions(), key) != null; }
	/** @generated NOT */
	public Boolean getBooleanExtension(String key) { return (Boolean)extension(getBooleanExtensions(), key); }
	/** @generated NOT */
	public void setBooleanExtension(String key, Boolean value) { setExtension(getBooleanExtensions(), RepositoryPackage.Literals.BOOLEAN_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isBigDecimalExtensionSet(String key) { return findEntry(getBigDecimalExtensions(), key) != null; }
	/** @generated NOT */
	public BigDecimal getBigDecimalExtension(String key) { return (BigDecimal)extension(getBigDecimalExtensions(), key); }
	/** @generated NOT */
	public void setBigDecimalExtension(String key, BigDecimal value) { setExtension(getBigDecimalExtensions(), RepositoryPackage.Literals.BIG_DECIMAL_EXTENSION_ENTRY, key, value); }
	/** @generated NOT */
	public boolean isTimestampExtensionSet(String key) { return findEntry(getTimestampExtensions(), key) != null; }
	/** @generated NOT */
	public Timestamp getTimestampExtension(String key) { return (Timestamp)extension(getTimestampExtensions(), key); }
	/** @generated NOT */
	public void setTimestampExtension(String key, Timestamp value) { setExtension(getTimestampExtensions(), RepositoryPackage.Literals.TIMESTAMP_EXTENSION_ENTRY, key, value); }
} //ItemImpl

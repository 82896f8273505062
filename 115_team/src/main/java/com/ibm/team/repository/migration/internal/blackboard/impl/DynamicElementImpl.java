package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.PropertyNotFoundException;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicProperty;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>DynamicElement</b></em>'.
 * @generated
 */
public class DynamicElementImpl extends EObjectImpl implements DynamicElement {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = BlackboardPackage.Literals.DYNAMIC_ELEMENT.getFeatureID(BlackboardPackage.Literals.DYNAMIC_ELEMENT__NAMESPACE_URI) - 0;

	/**
	 * The default value of the '{@link #getNamespaceURI() <em>NamespaceURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAMESPACE_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNamespaceURI() <em>NamespaceURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String namespaceURI = NAMESPACE_URI_EDEFAULT;

	/**
	 * The flag representing whether the NamespaceURI attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAMESPACE_URI_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String typeName = TYPE_NAME_EDEFAULT;

	/**
	 * The flag representing whether the TypeName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TYPE_NAME_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getProperties() <em>Properties</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList properties;

	/**
	 * @generated
	 */
	protected DynamicElementImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BlackboardPackage.Literals.DYNAMIC_ELEMENT;
	}

	/**
	 * @generated
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * @generated
	 */
	public void setNamespaceURI(String newNamespaceURI) {
		String oldNamespaceURI = namespaceURI;
		namespaceURI = newNamespaceURI;
		boolean oldNamespaceURIESet = (ALL_FLAGS & NAMESPACE_URI_ESETFLAG) != 0;
		ALL_FLAGS |= NAMESPACE_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldNamespaceURI, namespaceURI, !oldNamespaceURIESet));
	}

	/**
	 * @generated
	 */
	public void unsetNamespaceURI() {
		String oldNamespaceURI = namespaceURI;
		boolean oldNamespaceURIESet = (ALL_FLAGS & NAMESPACE_URI_ESETFLAG) != 0;
		namespaceURI = NAMESPACE_URI_EDEFAULT;
		ALL_FLAGS &= ~NAMESPACE_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldNamespaceURI, NAMESPACE_URI_EDEFAULT, oldNamespaceURIESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNamespaceURI() {
		return (ALL_FLAGS & NAMESPACE_URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @generated
	 */
	public void setTypeName(String newTypeName) {
		String oldTypeName = typeName;
		typeName = newTypeName;
		boolean oldTypeNameESet = (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldTypeName, typeName, !oldTypeNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetTypeName() {
		String oldTypeName = typeName;
		boolean oldTypeNameESet = (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
		typeName = TYPE_NAME_EDEFAULT;
		ALL_FLAGS &= ~TYPE_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldTypeName, TYPE_NAME_EDEFAULT, oldTypeNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTypeName() {
		return (ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getProperties() {
		if (properties == null) {
			properties = new EObjectContainmentEList.Unsettable(DynamicProperty.class, this, 2 + EOFFSET_CORRECTION);
		}
		return properties;
	}

	/**
	 * @generated
	 */
	public void unsetProperties() {
		if (properties != null) ((InternalEList.Unsettable)properties).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetProperties() {
		return properties != null && ((InternalEList.Unsettable)properties).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return ((InternalEList)getProperties()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getNamespaceURI();
			case 1:
				return getTypeName();
			case 2:
				return getProperties();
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
				setNamespaceURI((String)newValue);
				return;
			case 1:
				setTypeName((String)newValue);
				return;
			case 2:
				getProperties().clear();
				getProperties().addAll((Collection)newValue);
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
				unsetNamespaceURI();
				return;
			case 1:
				unsetTypeName();
				return;
			case 2:
				unsetProperties();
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
				return isSetNamespaceURI();
			case 1:
				return isSetTypeName();
			case 2:
				return isSetProperties();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DynamicElement.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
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
		result.append(" (namespaceURI: ");
		if ((ALL_FLAGS & NAMESPACE_URI_ESETFLAG) != 0) result.append(namespaceURI); else result.append("<unset>");
		result.append(", typeName: ");
		if ((ALL_FLAGS & TYPE_NAME_ESETFLAG) != 0) result.append(typeName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public DynamicProperty getProperty(String name) {
		for (Object o : getProperties()) {
			DynamicProperty p = (DynamicProperty) o;
			if (name.equals(p.getName())) return p;
		}
		return null;
	}

	/**
	 * The property with the given name; a missing one is an error.
	 * @generated NOT
	 */
	private DynamicProperty property(String name) throws PropertyNotFoundException {
		DynamicProperty p = getProperty(name);
		if (p == null) {
			throw new PropertyNotFoundException(name);
		}
		return p;
	}

	/**
	 * The property with the given name, added if missing, with its values cleared.
	 * @generated NOT
	 */
	private DynamicProperty newProperty(String name) {
		DynamicProperty p = getProperty(name);
		if (p == null) {
			p = BlackboardFactory.eINSTANCE.createDynamicProperty();
			p.setName(name);
			getProperties().add(p);
		}
		p.unsetValue();
		p.getValues().clear();
		return p;
	}

	/**
	 * @generated NOT
	 */
	public String getString(String name) throws PropertyNotFoundException {
		return property(name).getValue();
	}

	/**
	 * @generated NOT
	 */
	public boolean getBoolean(String name) throws PropertyNotFoundException {
		return Boolean.parseBoolean(property(name).getValue());
	}

	/**
	 * @generated NOT
	 */
	public int getInt(String name) throws PropertyNotFoundException {
		String value = property(name).getValue();
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * @generated NOT
	 */
	public long getLong(String name) throws PropertyNotFoundException {
		String value = property(name).getValue();
		return value == null ? 0L : Long.parseLong(value.trim());
	}

	/**
	 * @generated NOT
	 */
	public UUID getUUID(String name) throws PropertyNotFoundException {
		String value = property(name).getValue();
		return value == null ? null : UUID.valueOf(value);
	}

	/**
	 * Timestamps are kept as milliseconds since the epoch.
	 * @generated NOT
	 */
	public Timestamp getTimestamp(String name) throws PropertyNotFoundException {
		String value = property(name).getValue();
		return value == null ? null : new Timestamp(Long.parseLong(value.trim()));
	}

	/**
	 * @generated NOT
	 */
	public IItemHandle getReferencedItem(String name) throws PropertyNotFoundException {
		List<IItemHandle> values = getReferencedItems(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @generated NOT
	 */
	public List<IItemHandle> getReferencedItems(String name) throws PropertyNotFoundException {
		return valuesOf(name, IItemHandle.class);
	}

	/**
	 * @generated NOT
	 */
	public IDynamicItemHandle getDynamicReferencedItem(String name) throws PropertyNotFoundException {
		List<IDynamicItemHandle> values = getDynamicReferencedItems(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @generated NOT
	 */
	public List<IDynamicItemHandle> getDynamicReferencedItems(String name) throws PropertyNotFoundException {
		return valuesOf(name, IDynamicItemHandle.class);
	}

	/**
	 * @generated NOT
	 */
	public IHelper getReferencedHelper(String name) throws PropertyNotFoundException {
		List<IHelper> values = getReferencedHelpers(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @generated NOT
	 */
	public List<IHelper> getReferencedHelpers(String name) throws PropertyNotFoundException {
		return valuesOf(name, IHelper.class);
	}

	/**
	 * @generated NOT
	 */
	public IDynamicElement getDynamicReferencedHelper(String name) throws PropertyNotFoundException {
		List<IDynamicElement> values = getDynamicReferencedHelpers(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Dynamic helpers are the contained dynamic elements that are not item handles.
	 * @generated NOT
	 */
	public List<IDynamicElement> getDynamicReferencedHelpers(String name) throws PropertyNotFoundException {
		List<IDynamicElement> result = new ArrayList<IDynamicElement>();
		for (Object o : property(name).getValues()) {
			if (o instanceof IDynamicElement && !(o instanceof IDynamicItemHandle)) result.add((IDynamicElement) o);
		}
		return result;
	}

	/**
	 * @generated NOT
	 */
	private <T> List<T> valuesOf(String name, Class<T> type) throws PropertyNotFoundException {
		List<T> result = new ArrayList<T>();
		for (Object o : property(name).getValues()) {
			if (type.isInstance(o)) result.add(type.cast(o));
		}
		return result;
	}

	/**
	 * @generated NOT
	 */
	public void setString(String name, String value) {
		DynamicProperty p = newProperty(name);
		if (value != null) p.setValue(value);
	}

	/**
	 * @generated NOT
	 */
	public void setBoolean(String name, boolean value) {
		setString(name, String.valueOf(value));
	}

	/**
	 * @generated NOT
	 */
	public void setInt(String name, int value) {
		setString(name, String.valueOf(value));
	}

	/**
	 * @generated NOT
	 */
	public void setLong(String name, long value) {
		setString(name, String.valueOf(value));
	}

	/**
	 * @generated NOT
	 */
	public void setUUID(String name, UUID value) {
		setString(name, value == null ? null : value.getUuidValue());
	}

	/**
	 * @generated NOT
	 */
	public void setTimestamp(String name, Timestamp value) {
		setString(name, value == null ? null : String.valueOf(value.getTime()));
	}

	/**
	 * @generated NOT
	 */
	public void setReferencedItem(String name, IItemHandle value) {
		setReferencedItems(name, value == null ? Collections.<IItemHandle>emptyList() : Collections.singletonList(value));
	}

	/**
	 * A copy of each handle is kept (item id, state id and type only).
	 * @generated NOT
	 */
	public void setReferencedItems(String name, List<IItemHandle> values) {
		DynamicProperty p = newProperty(name);
		for (IItemHandle h : values) {
			p.getValues().add((EObject) h.getItemType().createItemHandle(h.getItemId(), h.getStateId()));
		}
	}

	/**
	 * @generated NOT
	 */
	public void setDynamicReferencedItem(String name, IDynamicItemHandle value) {
		setDynamicReferencedItems(name, value == null ? Collections.<IDynamicItemHandle>emptyList() : Collections.singletonList(value));
	}

	/**
	 * A copy of each handle is kept.
	 * @generated NOT
	 */
	public void setDynamicReferencedItems(String name, List<IDynamicItemHandle> values) {
		DynamicProperty p = newProperty(name);
		for (IDynamicItemHandle h : values) {
			DynamicItemHandle copy = BlackboardFactory.eINSTANCE.createDynamicItemHandle();
			copy.setNamespaceURI(h.getNamespaceURI());
			copy.setTypeName(h.getTypeName());
			copy.setItemId(h.getItemId());
			if (h.getStateId() != null) copy.setStateId(h.getStateId());
			p.getValues().add(copy);
		}
	}
} //DynamicElementImpl

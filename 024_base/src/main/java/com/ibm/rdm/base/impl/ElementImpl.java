package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Element</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.base.impl.ElementImpl#getAnnotations <em>Annotations</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.ElementImpl#getLinks <em>Links</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.ElementImpl#getDescription <em>Description</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.ElementImpl#getName <em>Name</em>}</li>
 * </ul>
 * </p>
 */
public class ElementImpl extends EObjectImpl implements Element {
	/** 
	 * The maximum length of a name; longer names are truncated.
	 */
	public static final int MAX_BYTE_LENGTH = 1000;

	/** 
	 * The maximum text length of a description; longer descriptions are truncated.
	 */
	public static final int MAX_STRING_LENGTH = 800;

	/**
	 * Virtual slots hold annotations (0), links (1), description (2) and name (3).
	 * ElementWithIDImpl adds id at 4, so these numbers must not move.
	 */
	protected Object[] eVirtualValues;

	/**
	 * Index bit mask for the slots above and the subclass's slot 4.
	 */
	protected int eVirtualIndexBits0;

	/**
	 * The default constructor
	 */
	protected ElementImpl() {
		super();
	}

	/**
	 * Returns the meta object for this class
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.ELEMENT;
	}

	/**
	 * Returns the value of the '<em><b>Annotations</b></em>' containment reference list.
	 * The list contents are of type {@link com.ibm.rdm.base.Annotation}.
	 * @return the value of the '<em>Annotations</em>' containment reference list.
	 */
	public EList<Annotation> getAnnotations() {
		EList<Annotation> annotations = (EList<Annotation>)eVirtualGet(0);
		if (annotations == null) {
			// The list owns its Annotation children as feature 0. Adding an annotation that
			// another object contains moves it here.
			eVirtualSet(0, annotations = new EObjectContainmentEList<Annotation>(Annotation.class, this, 0));
		}
		return annotations;
	}

	/**
	 * Returns the value of the '<em><b>Links</b></em>' containment reference list.
	 * The list contents are of type {@link com.ibm.rdm.richtext.model.Link}.
	 * @return the value of the '<em>Links</em>' containment reference list.
	 */
	public EList<Link> getLinks() {
		EList<Link> links = (EList<Link>)eVirtualGet(1);
		if (links == null) {
			// Same as annotations, but for feature 1.
			eVirtualSet(1, links = new EObjectContainmentEList<Link>(Link.class, this, 1));
		}
		return links;
	}

	/**
	 * Returns the value of the '<em><b>Description</b></em>' containment reference.
	 * @return the value of the '<em>Description</em>' containment reference.
	 * @see #setDescription(Body)
	 */
	public Body getDescription() {
		return (Body)eVirtualGet(2);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getDescription <em>Description</em>}' containment reference.
	 * @param newDescription the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 */
	public NotificationChain basicSetDescription(Body newDescription, NotificationChain msgs) {
		// eVirtualSet returns EVIRTUAL_NO_VALUE when the slot was never filled. That marker is
		// reported to listeners as null.
		Object oldDescription = eVirtualSet(2, newDescription);
		if (eNotificationRequired()) {
			// The notification goes into msgs and is dispatched by the caller, so it arrives after
			// both inverse updates.
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2, oldDescription == EVIRTUAL_NO_VALUE ? null : oldDescription, newDescription);
			// The first notification starts the chain, and later ones are appended to it.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getDescription <em>Description</em>}' containment reference.
	 * Descriptions longer than {@link #MAX_STRING_LENGTH} are truncated.
	 * @param newDescription the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 */
	public void setDescription(Body newDescription) {
		// Reads slot 2 directly, which is null when no description was ever set.
		Body description = (Body)eVirtualGet(2);
		// The identity check is made before truncation. A long body passed in twice is therefore
		// not truncated again, and only a touch notification is sent.
		if(newDescription != description) {
			if (newDescription != null && newDescription.getTextLength() > MAX_STRING_LENGTH) {
				// The result of truncateBody replaces the argument, so the body that gets
				// contained and stored is the truncated one, not the caller's object.
				newDescription = BodyUtil.truncateBody(newDescription, MAX_STRING_LENGTH);
			}
			NotificationChain msgs = null;
			if (description != null)
				msgs = ((InternalEObject)description).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
			if (newDescription != null)
				msgs = ((InternalEObject)newDescription).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
			msgs = basicSetDescription(newDescription, msgs);
			// All notifications collected above are sent together, once the new value is stored.
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, newDescription, newDescription));
	}

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @return the value of the '<em>Name</em>' attribute.
	 * @see #setName(String)
	 */
	public String getName() {
		// Returns NAME_EDEFAULT (null) when the slot was never filled.
		return (String)eVirtualGet(3, NAME_EDEFAULT);
	}

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getName <em>Name</em>}' attribute.
	 * Names longer than {@link #MAX_BYTE_LENGTH} characters are truncated.
	 * @param newName the new value of the '<em>Name</em>' attribute.
	 * @see #getName()
	 */
	public void setName(String newName) {
		// The limit is measured in Java chars, not encoded bytes, despite the constant's name. For
		// example, a 1200-char name keeps its first 1000 chars. A null name is stored unchanged.
		if (newName != null && newName.length() > MAX_BYTE_LENGTH) {
			newName = newName.substring(0, MAX_BYTE_LENGTH);
		}
		
		Object oldName = eVirtualSet(3, newName);
		if (eNotificationRequired()) {
			// A never-set slot is reported to listeners as the old default, null.
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldName == EVIRTUAL_NO_VALUE ? NAME_EDEFAULT : oldName, newName));
		}
	}

	/**
	 * This is not supported for Element.
	 */
	public String getId() {
		// Element has no id slot. Calling this on a plain Element always throws, and
		// ElementWithIDImpl overrides it.
		throw new UnsupportedOperationException();
	}

	/**
	 * This is not supported for Element.
	 */
	public void setId(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		// Ids 0 and 1 remove the child from its list, and id 2 clears the description without
		// re-notifying the old body.
		switch (featureID) {
			case 0:
				return ((InternalEList<?>)getAnnotations()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList<?>)getLinks()).basicRemove(otherEnd, msgs);
			case 2:
				return basicSetDescription(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getAnnotations();
			case 1:
				return getLinks();
			case 2:
				return getDescription();
			case 3:
				return getName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Replaces the whole list. newValue must be a Collection of Annotation, and a null
				// value throws in addAll after the list is already cleared.
				getAnnotations().clear();
				getAnnotations().addAll((Collection<? extends Annotation>)newValue);
				return;
			case 1:
				// Same as annotations, so newValue must be a Collection of Link.
				getLinks().clear();
				getLinks().addAll((Collection<? extends Link>)newValue);
				return;
			case 2:
				// Goes through setDescription, so the description is truncated here as well.
				setDescription((Body)newValue);
				return;
			case 3:
				// Goes through setName, so the length limit applies here as well.
				setName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				getAnnotations().clear();
				return;
			case 1:
				getLinks().clear();
				return;
			case 2:
				setDescription((Body)null);
				return;
			case 3:
				setName(NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reads the slot directly so that no list is created. A missing or empty list
				// counts as unset.
				EList<Annotation> annotations = (EList<Annotation>)eVirtualGet(0);
				return annotations != null && !annotations.isEmpty();
			case 1:
				EList<Link> links = (EList<Link>)eVirtualGet(1);
				return links != null && !links.isEmpty();
			case 2:
				// The description counts as set when slot 2 holds a non-null body.
				return eVirtualGet(2) != null;
			case 3:
				String name = (String)eVirtualGet(3, NAME_EDEFAULT);
				// Because the default is null, any non-null name, the empty string included,
				// counts as set.
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
		}
		return super.eIsSet(featureID);
	}

	@Override
	protected Object[] eVirtualValues() {
		return eVirtualValues;
	}

	@Override
	protected void eSetVirtualValues(Object[] newValues) {
		eVirtualValues = newValues;
	}

	@Override
	protected int eVirtualIndexBits(int offset) {
		// Only offset 0 exists. Other offsets throw IndexOutOfBoundsException.
		switch (offset) {
			case 0:
				return eVirtualIndexBits0;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
			case 0:
				eVirtualIndexBits0 = newIndexBits;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		// Reads the slot with its default, which prints "null" for an unset name.
		result.append(eVirtualGet(3, NAME_EDEFAULT));
		result.append(')');
		return result.toString();
	}

	public String getDescriptionAsText() {
		// A missing description yields an empty string, never null.
		return getDescription() != null
				? getFlowContainerAsText(getDescription())
				: "";
	}
	
	/**
	 * Concatenates the text of all leaves below the given container.
	 */
	protected String getFlowContainerAsText(FlowContainer flowContainer) {
		StringBuffer buffer = new StringBuffer();
		// Walks the children depth first and in order. Text from nested containers appears where
		// the container sits.
		List<FlowType> children = flowContainer.getChildren();
		for (int i = 0; i < children.size(); i++) {
			FlowType child = children.get(i);
			// Children that are neither a FlowContainer nor a FlowLeaf add nothing. A leaf whose
			// text is null is appended as "null".
			if (child instanceof FlowContainer) {
				buffer.append(getFlowContainerAsText((FlowContainer) child));
			} else if (child instanceof FlowLeaf){
				buffer.append(((FlowLeaf) child).getText());
			}
		}
		return buffer.toString();
	}
	
} //ElementImpl

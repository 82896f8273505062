/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Style;
import org.eclipse.gmf.runtime.notation.View;

/**
 * An implementation of the model object '<em><b>View</b></em>'.
 * @generated
 */
public abstract class ViewImpl extends EModelElementImpl implements View {
	/**
	 * The default value of the '{@link #isVisible() <em>Visible</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean VISIBLE_EDEFAULT = true;

	/**
	 * The cached value of the '{@link #isVisible() <em>Visible</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean visible = VISIBLE_EDEFAULT;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TYPE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String type = TYPE_EDEFAULT;

	/**
	 * The default value of the '{@link #isMutable() <em>Mutable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean MUTABLE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isMutable() <em>Mutable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean mutable = MUTABLE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getSourceEdges() <em>SourceEdges</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Edge> sourceEdges;

	/**
	 * The cached value of the '{@link #getTargetEdges() <em>TargetEdges</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Edge> targetEdges;

	/**
	 * The cached value of the '{@link #getPersistedChildren() <em>PersistedChildren</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Node> persistedChildren;

	/**
	 * The cached value of the '{@link #getStyles() <em>Styles</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Style> styles;

	/**
	 * The cached value of the '{@link #getTransientChildren() <em>TransientChildren</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Node> transientChildren;

	/** @generated */
	protected ViewImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.VIEW;
	}

	/** @generated */
	public boolean isVisible() {
		return visible;
	}

	/** @generated */
	public void setVisible(boolean newVisible) {
		boolean oldVisible = visible;
		visible = newVisible;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.VIEW__VISIBLE, oldVisible, visible));
	}

	/** @generated */
	public String getType() {
		return type;
	}

	/** @generated */
	public void setType(String newType) {
		String oldType = type;
		type = newType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.VIEW__TYPE, oldType, type));
	}

	/** @generated */
	public boolean isMutable() {
		return mutable;
	}

	/** @generated */
	public void setMutable(boolean newMutable) {
		boolean oldMutable = mutable;
		mutable = newMutable;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.VIEW__MUTABLE, oldMutable, mutable));
	}

	/** @generated */
	public EList getSourceEdges() {
		if (sourceEdges == null) {
			sourceEdges = new EObjectWithInverseEList<Edge>(Edge.class, this, NotationPackage.VIEW__SOURCE_EDGES, NotationPackage.EDGE__SOURCE);
		}
		return sourceEdges;
	}

	/** @generated */
	public EList getTargetEdges() {
		if (targetEdges == null) {
			targetEdges = new EObjectWithInverseEList<Edge>(Edge.class, this, NotationPackage.VIEW__TARGET_EDGES, NotationPackage.EDGE__TARGET);
		}
		return targetEdges;
	}

	/** @generated */
	public EList getPersistedChildren() {
		if (persistedChildren == null) {
			persistedChildren = new EObjectContainmentEList<Node>(Node.class, this, NotationPackage.VIEW__PERSISTED_CHILDREN);
		}
		return persistedChildren;
	}

	/** @generated */
	public EList getStyles() {
		if (styles == null) {
			styles = new EObjectContainmentEList<Style>(Style.class, this, NotationPackage.VIEW__STYLES);
		}
		return styles;
	}

	/** @generated NOT */
	public EObject getElement() {
		if (!elementESet) {
			EObject container = eContainer();
			return container instanceof View ? ((View)container).getElement() : null;
		}
		if (element != null && element.eIsProxy()) {
			InternalEObject oldElement = (InternalEObject)element;
			element = eResolveProxy(oldElement);
			if (element != oldElement) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, NotationPackage.VIEW__ELEMENT, oldElement, element));
			}
		}
		return element;
	}

	/** @generated NOT */
	public void setElement(EObject newElement) {
		EObject oldElement = element;
		element = newElement;
		boolean oldElementESet = elementESet;
		elementESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.VIEW__ELEMENT, oldElement, element, !oldElementESet));
	}

	/** @generated */
	public EList getTransientChildren() {
		if (transientChildren == null) {
			transientChildren = new EObjectContainmentEList<Node>(Node.class, this, NotationPackage.VIEW__TRANSIENT_CHILDREN);
		}
		return transientChildren;
	}

	/**
	 * The cached value of the '{@link #getElement() <em>Element</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EObject element;

	/**
	 * Whether the element is set; an unset element is that of the containing view.
	 * @generated
	 * @ordered
	 */
	protected boolean elementESet;

	/** @generated */
	public void unsetElement() {
		EObject oldElement = element;
		boolean oldElementESet = elementESet;
		element = null;
		elementESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, NotationPackage.VIEW__ELEMENT, oldElement, null, oldElementESet));
	}

	/** @generated */
	public boolean isSetElement() {
		return elementESet;
	}

	/** @generated NOT */
	public EList getChildren() {
		if (transientChildren == null || transientChildren.isEmpty()) {
			return ECollections.unmodifiableEList(getPersistedChildren());
		}
		BasicEList<Object> children = new BasicEList<Object>(getPersistedChildren());
		children.addAll(transientChildren);
		return ECollections.unmodifiableEList(children);
	}

	/** @generated NOT */
	public EList getVisibleChildren() {
		BasicEList<Object> visible = new BasicEList<Object>();
		for (Object child : getChildren()) {
			if (((View)child).isVisible()) {
				visible.add(child);
			}
		}
		return ECollections.unmodifiableEList(visible);
	}

	/** @generated NOT */
	public void insertChild(View child) {
		insertChildAt(child, -1);
	}

	/** @generated NOT */
	@SuppressWarnings("unchecked")
	public void insertChildAt(View child, int index) {
		EList<Object> children = getPersistedChildren();
		if (index < 0 || index > children.size()) {
			children.add(child);
		} else {
			children.add(index, child);
		}
	}

	/** @generated NOT */
	@SuppressWarnings("unchecked")
	public void insertChild(View child, boolean persisted) {
		if (persisted) {
			getPersistedChildren().add(child);
		} else {
			getTransientChildren().add(child);
		}
	}

	/** @generated NOT */
	public void removeChild(View child) {
		if (child.eContainer() != this) {
			return;
		}
		if (!getPersistedChildren().remove(child)) {
			getTransientChildren().remove(child);
		}
	}

	/** @generated NOT */
	@SuppressWarnings("unchecked")
	public void persistChildren() {
		if (transientChildren != null && !transientChildren.isEmpty()) {
			getPersistedChildren().addAll(new BasicEList<Object>(transientChildren));
		}
	}

	/** @generated NOT */
	public Style getStyle(EClass eClass) {
		if (eClass != null && NotationPackage.Literals.STYLE.isSuperTypeOf(eClass)) {
			for (Object style : getStyles()) {
				if (eClass.isInstance(style)) {
					return (Style)style;
				}
			}
		}
		return null;
	}

	/** @generated NOT */
	@SuppressWarnings("unchecked")
	public Style createStyle(EClass eClass) {
		if (eClass == null || !NotationPackage.Literals.STYLE.isSuperTypeOf(eClass)) {
			return null;
		}
		Style style = (Style)NotationFactory.eINSTANCE.create(eClass);
		getStyles().add(style);
		return style;
	}

	/**
	 * Walks up the containers to the first diagram.
	 * @generated NOT
	 */
	public Diagram getDiagram() {
		for (EObject container = this; container != null; container = container.eContainer()) {
			if (container instanceof Diagram)
				return (Diagram)container;
		}
		return null;
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case NotationPackage.VIEW__SOURCE_EDGES:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getSourceEdges()).basicAdd(otherEnd, msgs);
			case NotationPackage.VIEW__TARGET_EDGES:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getTargetEdges()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case NotationPackage.VIEW__SOURCE_EDGES:
				return ((InternalEList<?>)getSourceEdges()).basicRemove(otherEnd, msgs);
			case NotationPackage.VIEW__TARGET_EDGES:
				return ((InternalEList<?>)getTargetEdges()).basicRemove(otherEnd, msgs);
			case NotationPackage.VIEW__PERSISTED_CHILDREN:
				return ((InternalEList<?>)getPersistedChildren()).basicRemove(otherEnd, msgs);
			case NotationPackage.VIEW__STYLES:
				return ((InternalEList<?>)getStyles()).basicRemove(otherEnd, msgs);
			case NotationPackage.VIEW__TRANSIENT_CHILDREN:
				return ((InternalEList<?>)getTransientChildren()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case NotationPackage.VIEW__VISIBLE:
				return isVisible();
			case NotationPackage.VIEW__TYPE:
				return getType();
			case NotationPackage.VIEW__MUTABLE:
				return isMutable();
			case NotationPackage.VIEW__SOURCE_EDGES:
				return getSourceEdges();
			case NotationPackage.VIEW__TARGET_EDGES:
				return getTargetEdges();
			case NotationPackage.VIEW__PERSISTED_CHILDREN:
				return getPersistedChildren();
			case NotationPackage.VIEW__STYLES:
				return getStyles();
			case NotationPackage.VIEW__ELEMENT:
				return getElement();
			case NotationPackage.VIEW__DIAGRAM:
				return getDiagram();
			case NotationPackage.VIEW__TRANSIENT_CHILDREN:
				return getTransientChildren();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case NotationPackage.VIEW__VISIBLE:
				setVisible((Boolean)newValue);
				return;
			case NotationPackage.VIEW__TYPE:
				setType((String)newValue);
				return;
			case NotationPackage.VIEW__MUTABLE:
				setMutable((Boolean)newValue);
				return;
			case NotationPackage.VIEW__PERSISTED_CHILDREN:
				getPersistedChildren().clear();
				getPersistedChildren().addAll((Collection<? extends Node>)newValue);
				return;
			case NotationPackage.VIEW__STYLES:
				getStyles().clear();
				getStyles().addAll((Collection<? extends Style>)newValue);
				return;
			case NotationPackage.VIEW__ELEMENT:
				setElement((EObject)newValue);
				return;
			case NotationPackage.VIEW__TRANSIENT_CHILDREN:
				getTransientChildren().clear();
				getTransientChildren().addAll((Collection<? extends Node>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case NotationPackage.VIEW__VISIBLE:
				setVisible(VISIBLE_EDEFAULT);
				return;
			case NotationPackage.VIEW__TYPE:
				setType(TYPE_EDEFAULT);
				return;
			case NotationPackage.VIEW__MUTABLE:
				setMutable(MUTABLE_EDEFAULT);
				return;
			case NotationPackage.VIEW__PERSISTED_CHILDREN:
				getPersistedChildren().clear();
				return;
			case NotationPackage.VIEW__STYLES:
				getStyles().clear();
				return;
			case NotationPackage.VIEW__ELEMENT:
				unsetElement();
				return;
			case NotationPackage.VIEW__TRANSIENT_CHILDREN:
				getTransientChildren().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case NotationPackage.VIEW__VISIBLE:
				return visible != VISIBLE_EDEFAULT;
			case NotationPackage.VIEW__TYPE:
				return TYPE_EDEFAULT == null ? type != null : !TYPE_EDEFAULT.equals(type);
			case NotationPackage.VIEW__MUTABLE:
				return mutable != MUTABLE_EDEFAULT;
			case NotationPackage.VIEW__SOURCE_EDGES:
				return sourceEdges != null && !sourceEdges.isEmpty();
			case NotationPackage.VIEW__TARGET_EDGES:
				return targetEdges != null && !targetEdges.isEmpty();
			case NotationPackage.VIEW__PERSISTED_CHILDREN:
				return persistedChildren != null && !persistedChildren.isEmpty();
			case NotationPackage.VIEW__STYLES:
				return styles != null && !styles.isEmpty();
			case NotationPackage.VIEW__ELEMENT:
				return isSetElement();
			case NotationPackage.VIEW__DIAGRAM:
				return getDiagram() != null;
			case NotationPackage.VIEW__TRANSIENT_CHILDREN:
				return transientChildren != null && !transientChildren.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (visible: ");
		result.append(visible);
		result.append(", type: ");
		result.append(type);
		result.append(", mutable: ");
		result.append(mutable);
		result.append(')');
		return result.toString();
	}

} //ViewImpl

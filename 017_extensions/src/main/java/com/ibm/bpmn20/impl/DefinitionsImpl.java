/*
 * The BPMN 2.0 business-process model (com.ibm.bpmn20), the program's own model that no part
 * holds. It has the classes the business-process extensions and diagrams create, each an element
 * with an XML ID and open content (elements and attributes of other namespaces, where the
 * extensions, Dublin Core and base features are kept), the flow elements of processes with their
 * connections, the pools and message flows of collaborations, and the document root that holds the
 * definitions.
 */
package com.ibm.bpmn20.impl;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Extension;
import com.ibm.bpmn20.Import;
import com.ibm.bpmn20.ReusableElement;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Definitions</b></em>'.
 * @generated
 */
public class DefinitionsImpl extends BaseElementImpl implements Definitions {
	/**
	 * The default value of the '{@link #getTargetNamespace() <em>TargetNamespace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TARGET_NAMESPACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTargetNamespace() <em>TargetNamespace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String targetNamespace = TARGET_NAMESPACE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getImport() <em>Import</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Import> import_;

	/**
	 * The cached value of the '{@link #getExtension() <em>Extension</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<Extension> extension;

	/**
	 * The cached value of the '{@link #getReusableElement() <em>ReusableElement</em>}' reference list.
	 * @generated
	 * @ordered
	 */
	protected EList<ReusableElement> reusableElement;

	/** @generated */
	protected DefinitionsImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return Bpmn20Package.Literals.DEFINITIONS;
	}

	/** @generated */
	public String getTargetNamespace() {
		return targetNamespace;
	}

	/** @generated */
	public void setTargetNamespace(String newTargetNamespace) {
		String oldTargetNamespace = targetNamespace;
		targetNamespace = newTargetNamespace;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, Bpmn20Package.DEFINITIONS__TARGET_NAMESPACE, oldTargetNamespace, targetNamespace));
	}

	/** @generated */
	public EList<Import> getImport() {
		if (import_ == null) {
			import_ = new EObjectContainmentEList<Import>(Import.class, this, Bpmn20Package.DEFINITIONS__IMPORT);
		}
		return import_;
	}

	/** @generated */
	public EList<Extension> getExtension() {
		if (extension == null) {
			extension = new EObjectContainmentEList<Extension>(Extension.class, this, Bpmn20Package.DEFINITIONS__EXTENSION);
		}
		return extension;
	}

	/** @generated */
	public EList<ReusableElement> getReusableElement() {
		if (reusableElement == null) {
			reusableElement = new EObjectContainmentEList<ReusableElement>(ReusableElement.class, this, Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT);
		}
		return reusableElement;
	}
	/** @generated */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case Bpmn20Package.DEFINITIONS__IMPORT:
				return ((InternalEList<?>)getImport()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.DEFINITIONS__EXTENSION:
				return ((InternalEList<?>)getExtension()).basicRemove(otherEnd, msgs);
			case Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT:
				return ((InternalEList<?>)getReusableElement()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case Bpmn20Package.DEFINITIONS__TARGET_NAMESPACE:
				return getTargetNamespace();
			case Bpmn20Package.DEFINITIONS__IMPORT:
				return getImport();
			case Bpmn20Package.DEFINITIONS__EXTENSION:
				return getExtension();
			case Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT:
				return getReusableElement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case Bpmn20Package.DEFINITIONS__TARGET_NAMESPACE:
				setTargetNamespace((String)newValue);
				return;
			case Bpmn20Package.DEFINITIONS__IMPORT:
				getImport().clear();
				getImport().addAll((Collection<? extends Import>)newValue);
				return;
			case Bpmn20Package.DEFINITIONS__EXTENSION:
				getExtension().clear();
				getExtension().addAll((Collection<? extends Extension>)newValue);
				return;
			case Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT:
				getReusableElement().clear();
				getReusableElement().addAll((Collection<? extends ReusableElement>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DEFINITIONS__TARGET_NAMESPACE:
				setTargetNamespace(TARGET_NAMESPACE_EDEFAULT);
				return;
			case Bpmn20Package.DEFINITIONS__IMPORT:
				getImport().clear();
				return;
			case Bpmn20Package.DEFINITIONS__EXTENSION:
				getExtension().clear();
				return;
			case Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT:
				getReusableElement().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case Bpmn20Package.DEFINITIONS__TARGET_NAMESPACE:
				return TARGET_NAMESPACE_EDEFAULT == null ? targetNamespace != null : !TARGET_NAMESPACE_EDEFAULT.equals(targetNamespace);
			case Bpmn20Package.DEFINITIONS__IMPORT:
				return import_ != null && !import_.isEmpty();
			case Bpmn20Package.DEFINITIONS__EXTENSION:
				return extension != null && !extension.isEmpty();
			case Bpmn20Package.DEFINITIONS__REUSABLE_ELEMENT:
				return reusableElement != null && !reusableElement.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (targetNamespace: ");
		result.append(targetNamespace);
		result.append(')');
		return result.toString();
	}

} //DefinitionsImpl

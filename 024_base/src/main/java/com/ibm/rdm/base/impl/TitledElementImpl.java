package com.ibm.rdm.base.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.TitledElement;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.Iterator;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Titled Element</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.base.impl.TitledElementImpl#getSynopsis <em>Synopsis</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.TitledElementImpl#getIdentifier <em>Identifier</em>}</li>
 *   <li>{@link com.ibm.rdm.base.impl.TitledElementImpl#getTitle <em>Title</em>}</li>
 * </ul>
 *
 * @generated
 */
public abstract class TitledElementImpl extends ElementImpl implements TitledElement {
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected TitledElementImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BasePackage.Literals.TITLED_ELEMENT;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public SimpleLiteral getSynopsis() {
		SimpleLiteral synopsis = (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__SYNOPSIS);
		if (synopsis == null) {
			// backwards compatibility: use the description converted to String, if
			// the synopsis doesn't have a value already
			Body description = (Body) eVirtualGet(BasePackage.ELEMENT__DESCRIPTION);
			if (description != null) {
				setSynopsis(toString(description));
				synopsis = (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__SYNOPSIS);
			}
		}
		return synopsis;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetSynopsis(SimpleLiteral newSynopsis, NotificationChain msgs) {
		Object oldSynopsis = eVirtualSet(BasePackage.TITLED_ELEMENT__SYNOPSIS, newSynopsis);
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__SYNOPSIS, oldSynopsis == EVIRTUAL_NO_VALUE ? null : oldSynopsis, newSynopsis);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setSynopsis(SimpleLiteral newSynopsis) {
		SimpleLiteral synopsis = (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__SYNOPSIS);
		if (newSynopsis != synopsis) {
			NotificationChain msgs = null;
			if (synopsis != null)
				msgs = ((InternalEObject)synopsis).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__SYNOPSIS, null, msgs);
			if (newSynopsis != null)
				msgs = ((InternalEObject)newSynopsis).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__SYNOPSIS, null, msgs);
			msgs = basicSetSynopsis(newSynopsis, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__SYNOPSIS, newSynopsis, newSynopsis));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public SimpleLiteral getIdentifier() {
		return (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__IDENTIFIER);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetIdentifier(SimpleLiteral newIdentifier, NotificationChain msgs) {
		Object oldIdentifier = eVirtualSet(BasePackage.TITLED_ELEMENT__IDENTIFIER, newIdentifier);
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__IDENTIFIER, oldIdentifier == EVIRTUAL_NO_VALUE ? null : oldIdentifier, newIdentifier);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setIdentifier(SimpleLiteral newIdentifier) {
		SimpleLiteral identifier = (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__IDENTIFIER);
		if (newIdentifier != identifier) {
			NotificationChain msgs = null;
			if (identifier != null)
				msgs = ((InternalEObject)identifier).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__IDENTIFIER, null, msgs);
			if (newIdentifier != null)
				msgs = ((InternalEObject)newIdentifier).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__IDENTIFIER, null, msgs);
			msgs = basicSetIdentifier(newIdentifier, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__IDENTIFIER, newIdentifier, newIdentifier));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public SimpleLiteral getTitle() {
		return (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__TITLE);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetTitle(SimpleLiteral newTitle, NotificationChain msgs) {
		Object oldTitle = eVirtualSet(BasePackage.TITLED_ELEMENT__TITLE, newTitle);
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__TITLE, oldTitle == EVIRTUAL_NO_VALUE ? null : oldTitle, newTitle);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setTitle(SimpleLiteral newTitle) {
		SimpleLiteral title = (SimpleLiteral)eVirtualGet(BasePackage.TITLED_ELEMENT__TITLE);
		if (newTitle != title) {
			NotificationChain msgs = null;
			if (title != null)
				msgs = ((InternalEObject)title).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__TITLE, null, msgs);
			if (newTitle != null)
				msgs = ((InternalEObject)newTitle).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - BasePackage.TITLED_ELEMENT__TITLE, null, msgs);
			msgs = basicSetTitle(newTitle, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BasePackage.TITLED_ELEMENT__TITLE, newTitle, newTitle));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case BasePackage.TITLED_ELEMENT__SYNOPSIS:
				return basicSetSynopsis(null, msgs);
			case BasePackage.TITLED_ELEMENT__IDENTIFIER:
				return basicSetIdentifier(null, msgs);
			case BasePackage.TITLED_ELEMENT__TITLE:
				return basicSetTitle(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case BasePackage.TITLED_ELEMENT__SYNOPSIS:
				return getSynopsis();
			case BasePackage.TITLED_ELEMENT__IDENTIFIER:
				return getIdentifier();
			case BasePackage.TITLED_ELEMENT__TITLE:
				return getTitle();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case BasePackage.TITLED_ELEMENT__SYNOPSIS:
				setSynopsis((SimpleLiteral)newValue);
				return;
			case BasePackage.TITLED_ELEMENT__IDENTIFIER:
				setIdentifier((SimpleLiteral)newValue);
				return;
			case BasePackage.TITLED_ELEMENT__TITLE:
				setTitle((SimpleLiteral)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case BasePackage.TITLED_ELEMENT__SYNOPSIS:
				setSynopsis((SimpleLiteral)null);
				return;
			case BasePackage.TITLED_ELEMENT__IDENTIFIER:
				setIdentifier((SimpleLiteral)null);
				return;
			case BasePackage.TITLED_ELEMENT__TITLE:
				setTitle((SimpleLiteral)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 2:
			case 3:
				// the inherited features 2 and 3 are never reported as set
				return false;
			case BasePackage.TITLED_ELEMENT__SYNOPSIS:
				// backwards compatibility, if a description is set, we need to
				// pretend that synopsis is set also.. this is done because synopsis is actually a derived value
				return eVirtualGet(BasePackage.TITLED_ELEMENT__SYNOPSIS) != null || super.eIsSet(BasePackage.ELEMENT__DESCRIPTION);
			case BasePackage.TITLED_ELEMENT__IDENTIFIER:
				return eVirtualGet(BasePackage.TITLED_ELEMENT__IDENTIFIER) != null;
			case BasePackage.TITLED_ELEMENT__TITLE:
				return eVirtualGet(BasePackage.TITLED_ELEMENT__TITLE) != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @param description
	 * @generated NOT
	 */
	public void setSynopsis(String description) {
		setSynopsis(SimpleLiteralUtil.getLiteralFromString(description));
	}

	/**
	 * @see com.ibm.rdm.base.TitledElement#getId()
	 * @generated NOT
	 */
	@Override
	public String getId() {
		return SimpleLiteralUtil.getStringFromLiteral(getIdentifier());
	}

	/**
	 * @see com.ibm.rdm.base.TitledElement#setId(String)
	 * @generated NOT
	 */
	@Override
	public void setId(String newId) {
		setIdentifier(newId);
	}

	/**
	 * @param newId
	 * @generated NOT
	 */
	public void setIdentifier(String newId) {
		setIdentifier(SimpleLiteralUtil.getLiteralFromString(newId));
	}

	/**
	 * @see com.ibm.rdm.base.TitledElement#getName()
	 * @generated NOT
	 */
	@Override
	public String getName() {
		return SimpleLiteralUtil.getStringFromLiteral(getTitle());
	}
	
	/**
	 * @see com.ibm.rdm.base.TitledElement#setName(String)
	 * @generated NOT
	 */
	@Override
	public void setName(String newName) {
		setTitle(newName);
	}

	/**
	 * @param title
	 * @generated NOT 
	 */
	public void setTitle(String title) {
		setTitle(SimpleLiteralUtil.getLiteralFromString(title));
	}
	
	/**
	 * @return description as a string
	 */
	@Override
	public String getDescriptionAsText() {
		return SimpleLiteralUtil.getStringFromLiteral(getSynopsis());
	}

	/**
	 * @see com.ibm.rdm.base.TitledElement#getDescription()
	 * @generated NOT
	 */
	@Override
	public Body getDescription() {		
		return toBody(getDescriptionAsText());
	}

	/**
	 * @see com.ibm.rdm.base.Element#setDescription(com.ibm.rdm.richtext.model.Body)
	 */
	@Override
	public void setDescription(Body newDescription) {
		basicSetDescription(newDescription, null);
		// be sure and reset synopsis if its set directly
		setSynopsis(toString(newDescription));
	}
	
	/**
	 * Convert a body to a string.
	 * 
	 * @param body
	 * @return a string or an empty string if body is null or has no children.
	 */
	public static String toString(Body body) {
		if (body == null || body.getChildren().isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		
		StringBuilder buffer = new StringBuilder();
		for (Iterator it = body.eAllContents(); it.hasNext(); ) {
			Object obj = it.next();
			if (obj instanceof FlowLeaf) {
				buffer.append(((FlowLeaf)obj).getText());
			}
		}
		return buffer.toString();		
	}

	/**
	 * Convert an object to a body.
	 * 
	 * @param obj
	 * @return a richtext body. If obj is already a Body, then that is returned.
	 * Otherwise, the object's toString is used as the content of a paragraph in the body.  
	 */
	public static Body toBody(Object obj) {
		if (obj instanceof Body) {
			return (Body)obj;
		}
		String text = obj == null ? "" : obj.toString(); //$NON-NLS-1$
		
		Body body = RichtextFactory.eINSTANCE.createBody();
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		body.getChildren().add(para);
		TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
		para.getChildren().add(textRun);
		textRun.setText(text == null ? "" : text); //$NON-NLS-1$
		
		return body;
	}	
	
} //TitledElementImpl

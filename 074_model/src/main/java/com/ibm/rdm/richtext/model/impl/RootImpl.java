/*
 * Root element of a rich-text document, holding a single Body through a containment reference with
 * feature ID 0. setBody keeps both ends of that reference consistent: it informs the old and new
 * Body before writing the field and collects every resulting notification into one chain
 * dispatched at the end. The reflective eGet, eSet, eUnset and eIsSet methods route feature ID 0
 * to these accessors and pass any other ID to EObjectImpl.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Root;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Root</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.RootImpl#getBody <em>Body</em>}</li>
 * </ul>
 * </p>
 * 
 */
public class RootImpl extends EObjectImpl implements Root {
    
    /**
     * The cached value of the '{@link #getBody() <em>Body</em>}' containment reference.
     * @see #getBody()
     */
    protected Body body;

    protected RootImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return RichtextPackage.Literals.ROOT;
    }

    public Body getBody() {
        return body;
    }

    /**
     * Writes the field without touching the Body's link back to its container, so it serves
     * callers that handle the inverse side themselves, as setBody and eInverseRemove do. When a
     * notification is needed and no chain exists yet, the notification itself starts the chain.
     */
    public NotificationChain basicSetBody(Body newBody, NotificationChain msgs) {
        Body oldBody = body;
        body = newBody;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldBody, newBody);
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        return msgs;
    }

    public void setBody(Body newBody) {
        // The comparison is by reference. Assigning the same Body again skips the inverse updates
        // and only sends a SET notification whose old and new values are equal.
        if (newBody != body) {
            NotificationChain msgs = null;
            // The old Body is released from this container before the new one is attached, so the
            // old Body's container pointer is not left referring to this Root.
            if (body != null)
                msgs = ((InternalEObject) body).eInverseRemove(this, EOPPOSITE_FEATURE_BASE, null, msgs);
            if (newBody != null)
                msgs = ((InternalEObject) newBody).eInverseAdd(this, EOPPOSITE_FEATURE_BASE, null, msgs);
            msgs = basicSetBody(newBody, msgs);
            if (msgs != null) msgs.dispatch();
        }
        else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 0, newBody, newBody));
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            // Runs when the Body is being detached from the other side, for example when it is
            // moved into another container. Only the field is cleared here, because the Body
            // updates its own end.
            case 0:
                return basicSetBody(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case 0:
                return getBody();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case 0:
                setBody((Body) newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case 0:
                setBody((Body) null);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case 0:
                // Set simply means a Body is present; no separate flag is kept.
                return body != null;
        }
        return super.eIsSet(featureID);
    }

    public String getMimeType() {
        // Both methods return the same fixed content-type string for every Root.
        return getContentType();
    }

    public String getContentType() {
        return "application/x-com.ibm.rdm.richtext+xml"; //$NON-NLS-1$
    }
} //RootImpl

package com.ibm.rqm.executionframework.common.model.impl;

import com.ibm.rqm.execution.common.IMessage;
import com.ibm.rqm.executionframework.common.model.ExecutionframeworkPackage;
import com.ibm.rqm.executionframework.common.model.Message;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Message</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rqm.executionframework.common.model.impl.MessageImpl#getMessage <em>Message</em>}</li>
 * <li>{@link com.ibm.rqm.executionframework.common.model.impl.MessageImpl#getStatusCode <em>Status Code</em>}</li>
 * </ul>
 * 
 */
public class MessageImpl extends HelperImpl implements Message {
    /**
     * The cached model of all instance flag values. The state of each instance value is stored in a distinct bit of the
     * flags.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     */
    protected int ALL_FLAGS = 0;

    /**
     * The default value of the '{@link #getMessage() <em>Message</em>}' attribute. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 
     * @see #getMessage()
     */
    protected static final String MESSAGE_EDEFAULT = ""; //$NON-NLS-1$

    /**
     * The cached value of the '{@link #getMessage() <em>Message</em>}' attribute. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 
     * @see #getMessage()
     */
    protected String message = MESSAGE_EDEFAULT;

    /**
     * A flag representing whether the '{@link #getMessage() <em>Message</em>}' attribute has been set. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     * @ordered
     */
    protected static final int MESSAGE_ESETFLAG = 1 << 1;

    /**
     * The default value of the '{@link #getStatusCode() <em>Status Code</em>}' attribute. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 
     * @see #getStatusCode()
     */
    protected static final int STATUS_CODE_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getStatusCode() <em>Status Code</em>}' attribute. <!-- begin-user-doc --> <!--
     * end-user-doc -->
     * 
     * @see #getStatusCode()
     */
    protected int statusCode = MessageImpl.STATUS_CODE_EDEFAULT;

    /**
     * A flag representing whether the '{@link #getStatusCode() <em>Status Code</em>}' attribute has been set. <!--
     * begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     * @ordered
     */
    protected static final int STATUS_CODE_ESETFLAG = 1 << 2;

    /**
     * Offset between the local feature numbers of this class and the feature IDs in the package.
     */
    private static final int EOFFSET_CORRECTION = ExecutionframeworkPackage.Literals.MESSAGE.getFeatureID(ExecutionframeworkPackage.Literals.MESSAGE__MESSAGE)
            - 1;

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     */
    protected MessageImpl() {
        super();
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    protected EClass eStaticClass() {
        return ExecutionframeworkPackage.Literals.MESSAGE;
    }

    /**
     * <!-- begin-user-doc --> Returns the message, truncated by {@link StringUtils#truncateSmall(String)}. <!-- end-user-doc -->
     */
    public String getMessage() {
    	return StringUtils.truncateSmall(message);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public void setMessage(String newMessage) {
        String oldMessage = message;
        message = newMessage;
        boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
        ALL_FLAGS |= MESSAGE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldMessage, message, !oldMessageESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public void unsetMessage() {
        String oldMessage = message;
        boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
        message = MESSAGE_EDEFAULT;
        ALL_FLAGS &= ~MESSAGE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldMessage, MESSAGE_EDEFAULT, oldMessageESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public boolean isSetMessage() {
        return (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public void setStatusCode(int newStatusCode) {
        int oldStatusCode = statusCode;
        statusCode = newStatusCode;
        boolean oldStatusCodeESet = (ALL_FLAGS & STATUS_CODE_ESETFLAG) != 0;
        ALL_FLAGS |= STATUS_CODE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldStatusCode, statusCode, !oldStatusCodeESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public void unsetStatusCode() {
        int oldStatusCode = statusCode;
        boolean oldStatusCodeESet = (ALL_FLAGS & STATUS_CODE_ESETFLAG) != 0;
        statusCode = STATUS_CODE_EDEFAULT;
        ALL_FLAGS &= ~STATUS_CODE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldStatusCode, STATUS_CODE_EDEFAULT, oldStatusCodeESet));
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public boolean isSetStatusCode() {
        return (ALL_FLAGS & STATUS_CODE_ESETFLAG) != 0;
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return getMessage();
            case 2:
                return new Integer(getStatusCode());
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                setMessage((String) newValue);
                return;
            case 2:
                setStatusCode(((Integer) newValue).intValue());
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                unsetMessage();
                return;
            case 2:
                unsetStatusCode();
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return isSetMessage();
            case 2:
                return isSetStatusCode();
        }
        return super.eIsSet(featureID);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == IMessage.class) {
            return -1;
        }
        if (baseClass == Message.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1:
                    return 1 + EOFFSET_CORRECTION;
                case 2:
                    return 2 + EOFFSET_CORRECTION;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    @Override
    public String toString() {
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (message: "); //$NON-NLS-1$
        if ((ALL_FLAGS & MESSAGE_ESETFLAG) != 0)
            result.append(message);
        else
            result.append("<unset>"); //$NON-NLS-1$
        result.append(", statusCode: "); //$NON-NLS-1$
        if ((ALL_FLAGS & STATUS_CODE_ESETFLAG) != 0)
            result.append(statusCode);
        else
            result.append("<unset>"); //$NON-NLS-1$
        result.append(')');
        return result.toString();
    }

}

package com.ibm.team.repository.service.internal.vvc.vvcmodel.util;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Switch</b> for the model's inheritance hierarchy. It supports the call
 * {@link #doSwitch(EObject) doSwitch(object)} to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object and proceeding up the inheritance hierarchy until a non-null result is
 * returned, which is the result of the switch. <!-- end-user-doc -->
 * 
 * @see com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage
 * @generated
 */
public class VvcmodelSwitch {
    /**
     * The cached model package <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    protected static VvcmodelPackage modelPackage;

    /**
     * Creates an instance of the switch. <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @generated
     */
    public VvcmodelSwitch() {
        if (modelPackage == null) {
            modelPackage = VvcmodelPackage.eINSTANCE;
        }
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     * @generated
     */
    public Object doSwitch(EObject theEObject) {
        return doSwitch(theEObject.eClass(), theEObject);
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     * @generated
     */
    protected Object doSwitch(EClass theEClass, EObject theEObject) {
        if (theEClass.eContainer() == modelPackage) {
            return doSwitch(theEClass.getClassifierID(), theEObject);
        } else {
            List eSuperTypes = theEClass.getESuperTypes();
            return eSuperTypes.isEmpty() ? defaultCase(theEObject) : doSwitch((EClass) eSuperTypes.get(0), theEObject);
        }
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     * @generated
     */
    protected Object doSwitch(int classifierID, EObject theEObject) {
        switch (classifierID) {
        case 0: {
            Configuration configuration = (Configuration)theEObject;
            Object result = caseConfiguration(configuration);
            if (result == null)
                result = caseSimpleItem(configuration);
            if (result == null)
                result = caseConfigurationHandle(configuration);
            if (result == null)
                result = caseConfigurationFacade(configuration);
            if (result == null)
                result = caseManagedItem(configuration);
            if (result == null)
                result = caseSimpleItemHandle(configuration);
            if (result == null)
                result = caseSimpleItemFacade(configuration);
            if (result == null)
                result = caseConfigurationHandleFacade(configuration);
            if (result == null)
                result = caseItem(configuration);
            if (result == null)
                result = caseManagedItemHandle(configuration);
            if (result == null)
                result = caseManagedItemFacade(configuration);
            if (result == null)
                result = caseSimpleItemHandleFacade(configuration);
            if (result == null)
                result = caseItemHandle(configuration);
            if (result == null)
                result = caseItemFacade(configuration);
            if (result == null)
                result = caseManagedItemHandleFacade(configuration);
            if (result == null)
                result = caseItemHandleFacade(configuration);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 1: {
            ConfigurationHandle configurationHandle = (ConfigurationHandle)theEObject;
            Object result = caseConfigurationHandle(configurationHandle);
            if (result == null)
                result = caseSimpleItemHandle(configurationHandle);
            if (result == null)
                result = caseConfigurationHandleFacade(configurationHandle);
            if (result == null)
                result = caseManagedItemHandle(configurationHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(configurationHandle);
            if (result == null)
                result = caseItemHandle(configurationHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(configurationHandle);
            if (result == null)
                result = caseItemHandleFacade(configurationHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 4: {
            Version version = (Version)theEObject;
            Object result = caseVersion(version);
            if (result == null)
                result = caseSimpleItem(version);
            if (result == null)
                result = caseVersionHandle(version);
            if (result == null)
                result = caseManagedItem(version);
            if (result == null)
                result = caseSimpleItemHandle(version);
            if (result == null)
                result = caseSimpleItemFacade(version);
            if (result == null)
                result = caseItem(version);
            if (result == null)
                result = caseManagedItemHandle(version);
            if (result == null)
                result = caseManagedItemFacade(version);
            if (result == null)
                result = caseSimpleItemHandleFacade(version);
            if (result == null)
                result = caseItemHandle(version);
            if (result == null)
                result = caseItemFacade(version);
            if (result == null)
                result = caseManagedItemHandleFacade(version);
            if (result == null)
                result = caseItemHandleFacade(version);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 5: {
            VersionHandle versionHandle = (VersionHandle)theEObject;
            Object result = caseVersionHandle(versionHandle);
            if (result == null)
                result = caseSimpleItemHandle(versionHandle);
            if (result == null)
                result = caseManagedItemHandle(versionHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(versionHandle);
            if (result == null)
                result = caseItemHandle(versionHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(versionHandle);
            if (result == null)
                result = caseItemHandleFacade(versionHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 6: {
            Component component = (Component)theEObject;
            Object result = caseComponent(component);
            if (result == null)
                result = caseAuditable(component);
            if (result == null)
                result = caseComponentHandle(component);
            if (result == null)
                result = caseComponentFacade(component);
            if (result == null)
                result = caseManagedItem(component);
            if (result == null)
                result = caseAuditableHandle(component);
            if (result == null)
                result = caseAuditableFacade(component);
            if (result == null)
                result = caseComponentHandleFacade(component);
            if (result == null)
                result = caseItem(component);
            if (result == null)
                result = caseManagedItemHandle(component);
            if (result == null)
                result = caseManagedItemFacade(component);
            if (result == null)
                result = caseAuditableHandleFacade(component);
            if (result == null)
                result = caseItemHandle(component);
            if (result == null)
                result = caseItemFacade(component);
            if (result == null)
                result = caseManagedItemHandleFacade(component);
            if (result == null)
                result = caseItemHandleFacade(component);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 7: {
            ComponentHandle componentHandle = (ComponentHandle)theEObject;
            Object result = caseComponentHandle(componentHandle);
            if (result == null)
                result = caseAuditableHandle(componentHandle);
            if (result == null)
                result = caseComponentHandleFacade(componentHandle);
            if (result == null)
                result = caseManagedItemHandle(componentHandle);
            if (result == null)
                result = caseAuditableHandleFacade(componentHandle);
            if (result == null)
                result = caseItemHandle(componentHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(componentHandle);
            if (result == null)
                result = caseItemHandleFacade(componentHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 10: {
            ChangeSet changeSet = (ChangeSet)theEObject;
            Object result = caseChangeSet(changeSet);
            if (result == null)
                result = caseSimpleItem(changeSet);
            if (result == null)
                result = caseChangeSetHandle(changeSet);
            if (result == null)
                result = caseChangeSetFacade(changeSet);
            if (result == null)
                result = caseManagedItem(changeSet);
            if (result == null)
                result = caseSimpleItemHandle(changeSet);
            if (result == null)
                result = caseSimpleItemFacade(changeSet);
            if (result == null)
                result = caseChangeSetHandleFacade(changeSet);
            if (result == null)
                result = caseItem(changeSet);
            if (result == null)
                result = caseManagedItemHandle(changeSet);
            if (result == null)
                result = caseManagedItemFacade(changeSet);
            if (result == null)
                result = caseSimpleItemHandleFacade(changeSet);
            if (result == null)
                result = caseItemHandle(changeSet);
            if (result == null)
                result = caseItemFacade(changeSet);
            if (result == null)
                result = caseManagedItemHandleFacade(changeSet);
            if (result == null)
                result = caseItemHandleFacade(changeSet);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 11: {
            ChangeSetHandle changeSetHandle = (ChangeSetHandle)theEObject;
            Object result = caseChangeSetHandle(changeSetHandle);
            if (result == null)
                result = caseSimpleItemHandle(changeSetHandle);
            if (result == null)
                result = caseChangeSetHandleFacade(changeSetHandle);
            if (result == null)
                result = caseManagedItemHandle(changeSetHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(changeSetHandle);
            if (result == null)
                result = caseItemHandle(changeSetHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(changeSetHandle);
            if (result == null)
                result = caseItemHandleFacade(changeSetHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 14: {
            DeliveredChange deliveredChange = (DeliveredChange)theEObject;
            Object result = caseDeliveredChange(deliveredChange);
            if (result == null)
                result = caseSimpleItem(deliveredChange);
            if (result == null)
                result = caseDeliveredChangeHandle(deliveredChange);
            if (result == null)
                result = caseManagedItem(deliveredChange);
            if (result == null)
                result = caseSimpleItemHandle(deliveredChange);
            if (result == null)
                result = caseSimpleItemFacade(deliveredChange);
            if (result == null)
                result = caseItem(deliveredChange);
            if (result == null)
                result = caseManagedItemHandle(deliveredChange);
            if (result == null)
                result = caseManagedItemFacade(deliveredChange);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliveredChange);
            if (result == null)
                result = caseItemHandle(deliveredChange);
            if (result == null)
                result = caseItemFacade(deliveredChange);
            if (result == null)
                result = caseManagedItemHandleFacade(deliveredChange);
            if (result == null)
                result = caseItemHandleFacade(deliveredChange);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 15: {
            DeliveredChangeHandle deliveredChangeHandle = (DeliveredChangeHandle)theEObject;
            Object result = caseDeliveredChangeHandle(deliveredChangeHandle);
            if (result == null)
                result = caseSimpleItemHandle(deliveredChangeHandle);
            if (result == null)
                result = caseManagedItemHandle(deliveredChangeHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliveredChangeHandle);
            if (result == null)
                result = caseItemHandle(deliveredChangeHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(deliveredChangeHandle);
            if (result == null)
                result = caseItemHandleFacade(deliveredChangeHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 16: {
            DeliverSessionVersionInfo deliverSessionVersionInfo = (DeliverSessionVersionInfo)theEObject;
            Object result = caseDeliverSessionVersionInfo(deliverSessionVersionInfo);
            if (result == null)
                result = caseSimpleItem(deliverSessionVersionInfo);
            if (result == null)
                result = caseDeliverSessionVersionInfoHandle(deliverSessionVersionInfo);
            if (result == null)
                result = caseManagedItem(deliverSessionVersionInfo);
            if (result == null)
                result = caseSimpleItemHandle(deliverSessionVersionInfo);
            if (result == null)
                result = caseSimpleItemFacade(deliverSessionVersionInfo);
            if (result == null)
                result = caseItem(deliverSessionVersionInfo);
            if (result == null)
                result = caseManagedItemHandle(deliverSessionVersionInfo);
            if (result == null)
                result = caseManagedItemFacade(deliverSessionVersionInfo);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliverSessionVersionInfo);
            if (result == null)
                result = caseItemHandle(deliverSessionVersionInfo);
            if (result == null)
                result = caseItemFacade(deliverSessionVersionInfo);
            if (result == null)
                result = caseManagedItemHandleFacade(deliverSessionVersionInfo);
            if (result == null)
                result = caseItemHandleFacade(deliverSessionVersionInfo);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 17: {
            DeliverSessionVersionInfoHandle deliverSessionVersionInfoHandle = (DeliverSessionVersionInfoHandle)theEObject;
            Object result = caseDeliverSessionVersionInfoHandle(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseSimpleItemHandle(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseManagedItemHandle(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseItemHandle(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(deliverSessionVersionInfoHandle);
            if (result == null)
                result = caseItemHandleFacade(deliverSessionVersionInfoHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 18: {
            DeliverSession deliverSession = (DeliverSession)theEObject;
            Object result = caseDeliverSession(deliverSession);
            if (result == null)
                result = caseSimpleItem(deliverSession);
            if (result == null)
                result = caseDeliverSessionHandle(deliverSession);
            if (result == null)
                result = caseManagedItem(deliverSession);
            if (result == null)
                result = caseSimpleItemHandle(deliverSession);
            if (result == null)
                result = caseSimpleItemFacade(deliverSession);
            if (result == null)
                result = caseItem(deliverSession);
            if (result == null)
                result = caseManagedItemHandle(deliverSession);
            if (result == null)
                result = caseManagedItemFacade(deliverSession);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliverSession);
            if (result == null)
                result = caseItemHandle(deliverSession);
            if (result == null)
                result = caseItemFacade(deliverSession);
            if (result == null)
                result = caseManagedItemHandleFacade(deliverSession);
            if (result == null)
                result = caseItemHandleFacade(deliverSession);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 19: {
            DeliverSessionHandle deliverSessionHandle = (DeliverSessionHandle)theEObject;
            Object result = caseDeliverSessionHandle(deliverSessionHandle);
            if (result == null)
                result = caseSimpleItemHandle(deliverSessionHandle);
            if (result == null)
                result = caseManagedItemHandle(deliverSessionHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(deliverSessionHandle);
            if (result == null)
                result = caseItemHandle(deliverSessionHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(deliverSessionHandle);
            if (result == null)
                result = caseItemHandleFacade(deliverSessionHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 20: {
            PLEEnabledProjectAreaId pleEnabledProjectAreaId = (PLEEnabledProjectAreaId)theEObject;
            Object result = casePLEEnabledProjectAreaId(pleEnabledProjectAreaId);
            if (result == null)
                result = caseSimpleItem(pleEnabledProjectAreaId);
            if (result == null)
                result = casePLEEnabledProjectAreaIdHandle(pleEnabledProjectAreaId);
            if (result == null)
                result = caseManagedItem(pleEnabledProjectAreaId);
            if (result == null)
                result = caseSimpleItemHandle(pleEnabledProjectAreaId);
            if (result == null)
                result = caseSimpleItemFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = caseItem(pleEnabledProjectAreaId);
            if (result == null)
                result = caseManagedItemHandle(pleEnabledProjectAreaId);
            if (result == null)
                result = caseManagedItemFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = caseSimpleItemHandleFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = caseItemHandle(pleEnabledProjectAreaId);
            if (result == null)
                result = caseItemFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = caseManagedItemHandleFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = caseItemHandleFacade(pleEnabledProjectAreaId);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        case 21: {
            PLEEnabledProjectAreaIdHandle pleEnabledProjectAreaIdHandle = (PLEEnabledProjectAreaIdHandle)theEObject;
            Object result = casePLEEnabledProjectAreaIdHandle(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseSimpleItemHandle(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseManagedItemHandle(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseSimpleItemHandleFacade(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseItemHandle(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseManagedItemHandleFacade(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = caseItemHandleFacade(pleEnabledProjectAreaIdHandle);
            if (result == null)
                result = defaultCase(theEObject);
            return result;
        }
        default:
            return defaultCase(theEObject);
        }
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Configuration</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Configuration</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseConfiguration(Configuration object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Configuration Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Configuration Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseConfigurationHandle(ConfigurationHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IConfiguration Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IConfiguration Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseConfigurationHandleFacade(IConfigurationHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IConfiguration</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IConfiguration</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseConfigurationFacade(IConfiguration object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Version</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Version</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseVersion(Version object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Version Handle</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Version Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseVersionHandle(VersionHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Component</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Component</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseComponent(Component object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Component Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Component Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseComponentHandle(ComponentHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IComponent Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IComponent Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseComponentHandleFacade(IComponentHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IComponent</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IComponent</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseComponentFacade(IComponent object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Change Set</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Change Set</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseChangeSet(ChangeSet object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Change Set Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Change Set Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseChangeSetHandle(ChangeSetHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IChange Set Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IChange Set Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseChangeSetHandleFacade(IChangeSetHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IChange Set</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IChange Set</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseChangeSetFacade(IChangeSet object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Delivered Change</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Delivered Change</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliveredChange(DeliveredChange object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Delivered Change Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Delivered Change Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliveredChangeHandle(DeliveredChangeHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Deliver Session Version Info</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Deliver Session Version Info</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliverSessionVersionInfo(DeliverSessionVersionInfo object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Deliver Session Version Info Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Deliver Session Version Info Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliverSessionVersionInfoHandle(DeliverSessionVersionInfoHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Deliver Session</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Deliver Session</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliverSession(DeliverSession object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Deliver Session Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Deliver Session Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseDeliverSessionHandle(DeliverSessionHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>PLE Enabled Project Area Id</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>PLE Enabled Project Area Id</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object casePLEEnabledProjectAreaId(PLEEnabledProjectAreaId object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>PLE Enabled Project Area Id Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>PLE Enabled Project Area Id Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object casePLEEnabledProjectAreaIdHandle(PLEEnabledProjectAreaIdHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IItem Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IItem Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseItemHandleFacade(IItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Item Handle</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Item Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseItemHandle(ItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IItem</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IItem</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseItemFacade(IItem object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Item</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Item</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseItem(Item object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IManaged Item Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IManaged Item Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseManagedItemHandleFacade(IManagedItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Managed Item Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Managed Item Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseManagedItemHandle(ManagedItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IManaged Item</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IManaged Item</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseManagedItemFacade(IManagedItem object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Managed Item</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Managed Item</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseManagedItem(ManagedItem object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>ISimple Item Handle</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>ISimple Item Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseSimpleItemHandleFacade(ISimpleItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Simple Item Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Simple Item Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseSimpleItemHandle(SimpleItemHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>ISimple Item</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>ISimple Item</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseSimpleItemFacade(ISimpleItem object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Simple Item</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Simple Item</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseSimpleItem(SimpleItem object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IAuditable Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IAuditable Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseAuditableHandleFacade(IAuditableHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Auditable Handle</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Auditable Handle</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseAuditableHandle(AuditableHandle object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>IAuditable</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>IAuditable</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseAuditableFacade(IAuditable object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Auditable</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Auditable</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     * @generated
     */
    public Object caseAuditable(Auditable object) {
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>EObject</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch, but this is the last case
     * anyway. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject)
     * @generated
     */
    public Object defaultCase(EObject object) {
        return null;
    }

} // VvcmodelSwitch

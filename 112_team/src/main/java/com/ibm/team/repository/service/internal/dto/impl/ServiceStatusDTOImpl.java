/*
 * Holds an EMF object that refers to one StatusDTO and one ServiceDTO, each tracked as set or
 * unset by a bit in ALL_FLAGS. The getters resolve proxy targets when read: they overwrite the
 * stored reference with the result and send a RESOLVE notification if the result is a different
 * object. The basicGet methods return the stored reference unchanged. Setters and unsetters update
 * a reference and its bit and notify listening adapters. The reflective eGet, eSet, eUnset and
 * eIsSet methods route DtoPackage feature IDs to these methods.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class ServiceStatusDTOImpl extends EObjectImpl implements ServiceStatusDTO {


    /**
     * Bit 0 records that status has been set and bit 1 records that service has been set.
     */
    protected int ALL_FLAGS          = 0;
    protected ServiceStatusDTOImpl() {}
    protected EClass eStaticClass() {
        return DtoPackage.Literals.SERVICE_STATUS_DTO;
    }

    protected StatusDTO status;
    protected static final int STATUS_ESETFLAG       = 1 << 0; 

    /**
     * Once a proxy resolves, the field holds the resolved object, so later calls skip resolution.
     * If the resolved object is the same as the proxy, no notification is sent.
     */
    public StatusDTO getStatus() {
          if (status != null && ((EObject)status).eIsProxy()) {
              InternalEObject oldStatus = (InternalEObject)status;
              // Resolution replaces the reference without touching STATUS_ESETFLAG, so the set
              // state is unchanged.
              status = (StatusDTO)eResolveProxy(oldStatus);
              if (status != oldStatus) {
                  if (eNotificationRequired())
                      eNotify(new ENotificationImpl(this, Notification.RESOLVE, DtoPackage.SERVICE_STATUS_DTO__STATUS, oldStatus, status));
              }
          }
        return status;
    }

    /**
     * Returns the stored reference without resolving it, so the result may be a proxy. eGet uses
     * this when resolve is false.
     */
    public StatusDTO basicGetStatus() {
        return status;
    }

    /**
     * The notification's last argument is true only when this call moves status from unset to set.
     * Setting null still leaves isSetStatus true.
     */
    public void setStatus(StatusDTO newStatus)   {
        StatusDTO oldStatus = status;
        status = newStatus;
        boolean oldStatusESet      = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
        ALL_FLAGS      |= STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVICE_STATUS_DTO__STATUS,
                                          oldStatus,
                                          status, 
                                          !oldStatusESet));
    }

    /**
     * Clears the reference to null and clears bit 0. Afterwards getStatus returns null and
     * isSetStatus is false, unlike after setStatus(null).
     */
    public void unsetStatus() { 
        StatusDTO oldStatus = status;
        boolean oldStatusESet      = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
        status = null;
        ALL_FLAGS  &= ~STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVICE_STATUS_DTO__STATUS,
                                          oldStatus, 
                                          null, 
                                          oldStatusESet));
    }

    public boolean isSetStatus() { 
        return (ALL_FLAGS & STATUS_ESETFLAG) != 0;
    }

    protected ServiceDTO service;
    protected static final int SERVICE_ESETFLAG      = 1 << 1; 

    /**
     * Resolves a proxied service in the same way as getStatus does, with its own RESOLVE
     * notification.
     */
    public ServiceDTO getService() {
          if (service != null && ((EObject)service).eIsProxy()) {
              InternalEObject oldService = (InternalEObject)service;
              service = (ServiceDTO)eResolveProxy(oldService);
              if (service != oldService) {
                  if (eNotificationRequired())
                      eNotify(new ENotificationImpl(this, Notification.RESOLVE, DtoPackage.SERVICE_STATUS_DTO__SERVICE, oldService, service));
              }
          }
        return service;
    }

    public ServiceDTO basicGetService() {
        return service;
    }

    public void setService(ServiceDTO newService)   {
        ServiceDTO oldService = service;
        service = newService;
        boolean oldServiceESet     = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
        ALL_FLAGS     |= SERVICE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVICE_STATUS_DTO__SERVICE,
                                          oldService,
                                          service, 
                                          !oldServiceESet));
    }

    /**
     * Clears service to null and clears bit 1. It reports a set-state change only if service was
     * set before.
     */
    public void unsetService() { 
        ServiceDTO oldService = service;
        boolean oldServiceESet     = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
        service = null;
        ALL_FLAGS  &= ~SERVICE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVICE_STATUS_DTO__SERVICE,
                                          oldService, 
                                          null, 
                                          oldServiceESet));
    }

    public boolean isSetService() { 
        return (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
    }

    /**
     * The resolve flag chooses between the resolving getter and the basicGet method, which returns
     * a possibly unresolved proxy.
     */
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case DtoPackage.SERVICE_STATUS_DTO__STATUS:
                if (resolve) return getStatus();
                return basicGetStatus();
            case DtoPackage.SERVICE_STATUS_DTO__SERVICE:
                if (resolve) return getService();
                return basicGetService();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * The casts throw ClassCastException if the value is not of the reference's type. A null value
     * is passed through and counts as set.
     */
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case DtoPackage.SERVICE_STATUS_DTO__STATUS:
                setStatus((StatusDTO)newValue);
                return;
            case DtoPackage.SERVICE_STATUS_DTO__SERVICE:
                setService((ServiceDTO)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
            case DtoPackage.SERVICE_STATUS_DTO__STATUS:
                unsetStatus();
                return;
            case DtoPackage.SERVICE_STATUS_DTO__SERVICE:
                unsetService();
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * Reflects only the set bits, so a reference explicitly set to null still reports true.
     */
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case DtoPackage.SERVICE_STATUS_DTO__STATUS:
                return isSetStatus();
            case DtoPackage.SERVICE_STATUS_DTO__SERVICE:
                return isSetService();
        }
        return super.eIsSet(featureID);
    }

}

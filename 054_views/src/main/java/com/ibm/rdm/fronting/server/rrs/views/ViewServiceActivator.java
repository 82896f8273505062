/*
 * Registers the view service with the platform when the bundle starts. It adds ViewValidator as
 * the resource validator for the RRS view class, which ViewUpdateRequest later fetches and casts.
 * It also records the service's names, display text, index rule and history mode, and attaches a
 * ViewServiceInternal as the internal domain service.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.rrs.views.validation.ViewValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class ViewServiceActivator extends RRSActivator {
    
    /**
     * The registry identifier, fronting name and JFS storage namespace all come from the same
     * RRCConstants Views entry, which keeps them consistent.
     */
    private final String VIEW_SERVICE_NAME = RRCConstants.Service.Views.toString();
    private final String VIEW_SERVICE_FRONTING_NAME = RRCConstants.Service.Views.getName();
    private final String VIEW_SERVICE_JFS_STORAGE_NAME = RRCConstants.Service.Views.getNamespace();
    private final String VIEW_SERVICE_DISPLAY_NAME = "RRS View Service"; //$NON-NLS-1$
    private final String VIEW_SERVICE_DESCRIPTION = "Provides View Services in RRS."; //$NON-NLS-1$

	@Override
	public void registerValidators(IValidatorRegistry validatorRegistry) {
		validatorRegistry.registerResourceValidator(RRS30.viewClass, new ViewValidator());
	}

	
	@Override
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		// The view service indexes under INDEX_RULE.ALL and keeps history in SINGLE mode.
		ServiceInfo info = serviceInfoRegistry.createServiceInfo(
			    VIEW_SERVICE_NAME,
			    VIEW_SERVICE_FRONTING_NAME,
			    VIEW_SERVICE_JFS_STORAGE_NAME,
			    VIEW_SERVICE_DISPLAY_NAME,
			    VIEW_SERVICE_DESCRIPTION,
				ServiceInfo.INDEX_RULE.ALL,  
				ServiceInfo.HISTORY_MODE.SINGLE);    
	
			info.setInternalDomainService(new ViewServiceInternal());
        
    }

}

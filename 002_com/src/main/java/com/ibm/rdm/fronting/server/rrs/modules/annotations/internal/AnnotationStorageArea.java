/*
 * Makes sure the storage namespace for module structure annotations exists before annotations are
 * written there. The namespace is described by a ServiceInfo looked up in the service registry.
 * storageAreaExists probes it with a storage CHECK request as a preauthorized user.
 * checkAnnotationStorageArea creates the namespace through NamespaceUtil when the probe fails,
 * retrying on error.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

public class AnnotationStorageArea {
	
	/**
	 * Checks whether the annotation storage area exists.
	 * @return true if the annotation storage area exists, false otherwise
	 */
	public boolean storageAreaExists() {
		ServiceInfo serviceInfo = getServiceInfo();
		try {
			// The probed URI is the configured storage base URL with the storage name appended; a
			// null ServiceInfo throws here and lands in the generic catch, so the method reports
			// false.
			IServiceRequest delReq = IStorageService.CHECK.create(new StorageParams().setURI(Config.getInstance().getJFSStorageUrl() + serviceInfo.getStorageName()).setPreauthorizedUser());
			delReq.execute();
			return true;
		} catch ( NotFoundException nfe ) {
			return false;
		} catch ( GoneException ge ) {
			return false;
		} catch ( Exception e ) {
		
		}
		return false;		
	}
	
	public void checkAnnotationStorageArea() {
		if (!storageAreaExists()) {
			int tries = 0;					/* 6 tries				*/
			// Up to six creation attempts, with a five second pause after each failure; the sixth
			// failure is rethrown via Throwables.propagate, so the caller waits about 25 seconds
			// in total before seeing the error.
			while (tries < 6) {
				try {
					createAnnotationStorageArea();
					return;
				} catch (Exception e) {
					if (tries == 5) {
						Throwables.propagate(e);
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) { }
				tries++;
			}
		}
	}
	
	/**
	 * Create the namespace of the annotation storage area.
	 */
	public void createAnnotationStorageArea() {
		
		/* get the service info for the annotation namespace */
		
		ServiceInfo serviceInfo = getServiceInfo();
		if (serviceInfo != null) {				
			NamespaceUtil.createNamespace(serviceInfo, false);
			return;
		}
		System.out.println("##### AnnotationStorageArea;  null ServiceInfo #####" );
		throw RRSException.newInternalServerErrorException("##### AnnotationStorageArea;  null ServiceInfo #####");
		
	}
	
	/**
	 * Returns the ServiceInfo for the Annotations area
	 */
	private ServiceInfo getServiceInfo() {
		IServiceInfoRegistry serviceInfoReg = (IServiceInfoRegistry) Activator.getInstance().getService(
				IServiceInfoRegistry.class);
		// The registry is keyed by the enum constant's name(), not by its getName() value.
		return serviceInfoReg.getServiceInfo(RRCConstants.Service.ModuleStructureAnnotation.name());
	}
}

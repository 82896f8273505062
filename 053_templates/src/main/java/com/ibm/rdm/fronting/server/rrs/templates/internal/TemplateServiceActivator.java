/*
 * Wires the templates bundle into the OSGi runtime. On start it keeps the running activator in a
 * static field that getDefault returns. It registers a single template helper as a service and
 * describes the Templates service to a service-info registry.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.rrs.templates.ArtifactTemplateHelper;
import com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.osgi.framework.BundleContext;

public class TemplateServiceActivator extends RRSActivator {

	private final String TEMPLATES_SERVICE_NAME = "Templates";
	private final String TEMPLATES_SERVICE_FRONTING_NAME = RRCConstants.Service.Templates.getName();
	private final String TEMPLATES_SERVICE_JFS_STORAGE_NAME = RRCConstants.Service.Templates.getNamespace();
	private final String TEMPLATES_SERVICE_DISPLAY_NAME = "RRS Artifact Templates Service";
	private final String TEMPLATES_SERVICE_DESCRIPTION = "Provides Artifact Template management and application Services in RRS.";
		
	public static final String PLUGIN_ID = "com.ibm.rdm.fronting.server.rrs.templates"; //$NON-NLS-1$

    /**
     * This is non-null only between start and stop, so getDefault returns null before start and
     * after stop.
     */
    private static TemplateServiceActivator plugin;	
	
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The field is assigned only after super.start returns, so getDefault stays null if base
        // startup throws.
        plugin=this;
    }

    public void registerServices() {
        // One shared helper instance is registered under the fully qualified interface name, which
        // is the key for looking it up.
        IArtifactTemplateHelper artifactTemplateHelper =new ArtifactTemplateHelper();
        this.registerService(IArtifactTemplateHelper.class.getName(), artifactTemplateHelper);
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
        plugin=null;
        super.stop(context);
    }
    
    public static TemplateServiceActivator getDefault() {
        return plugin;
    }	
	
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {	
		// The fronting name and the storage namespace both come from
		// RRCConstants.Service.Templates. The display text is fixed here, with index rule ALL and
		// history mode SINGLE.
		serviceInfoRegistry.createServiceInfo(
				TEMPLATES_SERVICE_NAME, 
				TEMPLATES_SERVICE_FRONTING_NAME, 
				TEMPLATES_SERVICE_JFS_STORAGE_NAME, 
				TEMPLATES_SERVICE_DISPLAY_NAME, 
				TEMPLATES_SERVICE_DESCRIPTION, 
				ServiceInfo.INDEX_RULE.ALL,
				ServiceInfo.HISTORY_MODE.SINGLE);
		
	}
	
}

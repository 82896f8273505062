/*
 * OSGi bundle activator. When it starts, it stores itself in a static field so that getInstance
 * can hand it out as the glossary service provider, and it registers the glossary service info.
 * getInstance returns null until start has completed.
 */
package com.ibm.rdm.fronting.server.rrs.glossary.internal;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.osgi.framework.BundleContext;

public class GlossaryServiceActivator extends RRSActivator {

	private final String GLOSSARY_SERVICE_NAME = "Glossary";
	/**
	 * The fronting name and the storage name both come from the same Glossary service constant,
	 * one from its name and the other from its namespace.
	 */
	private final String GLOSSARY_SERVICE_FRONTING_NAME = RRCConstants.Service.Glossary.getName();
	private final String GLOSSARY_SERVICE_JFS_STORAGE_NAME = RRCConstants.Service.Glossary.getNamespace();
	private final String GLOSSARY_SERVICE_DISPLAY_NAME = "RRS Glossary Terms Service";
	private final String GLOSSARY_SERVICE_DESCRIPTION = "Provides Glossary and Terms Services in RRS.";
	public static final String PLUGIN_ID = "com.ibm.rdm.fronting.server.rrs.glossary";
	private static GlossaryServiceActivator plugin;
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This is set only after super.start returns, so if the superclass start throws, the field
		// keeps its previous value.
		plugin = this;
	}
	/**
	 * The body is empty, so the static instance stays set and getInstance keeps returning this
	 * object after the bundle stops.
	 */
	public void stop(BundleContext context) throws Exception {
	}

	@Override
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		serviceInfoRegistry.createServiceInfo(GLOSSARY_SERVICE_NAME, GLOSSARY_SERVICE_FRONTING_NAME, GLOSSARY_SERVICE_JFS_STORAGE_NAME, GLOSSARY_SERVICE_DISPLAY_NAME, GLOSSARY_SERVICE_DESCRIPTION, ServiceInfo.INDEX_RULE.ALL, ServiceInfo.HISTORY_MODE.SINGLE);
	}
	public static GlossaryServiceActivator getInstance() {
		return plugin;
	}

}

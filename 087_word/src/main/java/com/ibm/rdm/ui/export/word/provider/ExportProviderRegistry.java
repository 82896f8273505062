package com.ibm.rdm.ui.export.word.provider;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.export.word.Activator;

import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Lazily built singleton mapping content type, then export type, to one provider instance read
 * from the exportProvider extension point. The instance check has no synchronization, so
 * concurrent first calls may each build a registry.
 */
public class ExportProviderRegistry {

	private static ExportProviderRegistry instance;
	
	private HashMap<String, HashMap<String, ExportProvider>> map;
		
	/**
	 * Evaluated when the class loads, so the bundle's activator must already be running.
	 */
	private static final String PLUGIN_ID = Activator.getDefault().getBundle().getSymbolicName();
	
	private static final String EXT_POINT_NAME = "exportProvider"; //$NON-NLS-1$
	private static final String EXPORTER_NAME = "exporter"; //$NON-NLS-1$
	private static final String MIME_TYPE = "contentType"; //$NON-NLS-1$
	private static final String PROVIDER_CLASS = "providerClass"; //$NON-NLS-1$
	private static final String EXPORT_TYPE = "exportType"; //$NON-NLS-1$
	
	/**
	 * @return the singleton instance for this registry
	 */
	public static ExportProviderRegistry getInstance() {
		if (instance == null) {
			instance = new ExportProviderRegistry();
		}
		return instance;
	}
	
	private ExportProviderRegistry() {
		loadFromRegistry();
	}
		
	
	/**
	 * Only "exporter" elements are read. A later registration for the same content type and export
	 * type replaces an earlier one. A provider whose class cannot be created is logged and
	 * skipped, so the registry still loads.
	 */
	private void loadFromRegistry() {
		map = new HashMap<String, HashMap<String, ExportProvider>>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(PLUGIN_ID, EXT_POINT_NAME);
		for (int i = 0; i < elements.length; i++) {
			IConfigurationElement element = elements[i];
			String name = element.getName();
			if(name.equals(EXPORTER_NAME)) {
				String mimeType = element.getAttribute(MIME_TYPE);
				// These assertions only run when JVM assertions are enabled. Otherwise a null
				// content type becomes a null map key.
				assert mimeType != null;
				String providerClass = element.getAttribute(PROVIDER_CLASS);
				assert providerClass != null;
				String exportType = element.getAttribute(EXPORT_TYPE);
				assert exportType != null;				
				try {
					ExportProvider provider = (ExportProvider)element.createExecutableExtension(PROVIDER_CLASS);
					HashMap<String, ExportProvider> providerMap = map.get(mimeType);
					if(providerMap == null) {
						providerMap = new HashMap<String, ExportProvider>();
						map.put(mimeType, providerMap);
					}
					providerMap.put(exportType, provider);
				} catch (CoreException e) {
					RDMPlatform.log("com.ibm.rdm.ui.export.word", e); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Returns the ExportProvider for the given mimeType and exportType.  Returns <code>null</code>
	 * if there is no provider found for those arguments.  
	 * 
	 * @param mimeType the mimeType to get the provider for
	 * @param exportType The type of export to perform.
	 * 
	 * @return the ExportProvider for the given mimeType and exportType.  Returns <code>null</code>
	 * if there is no provider found for the arguments.
	 */
	public ExportProvider getProvider(String mimeType, String exportType) {
		ExportProvider provider = null;
		// A missing content type or export type both give null, so callers must check the result.
		HashMap<String, ExportProvider> providerMap = map.get(mimeType);
		if(providerMap != null) {				
			provider = providerMap.get(exportType);					
		} 
		return provider;
	}
	
}

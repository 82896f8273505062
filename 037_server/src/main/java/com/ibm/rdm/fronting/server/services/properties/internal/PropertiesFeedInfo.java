/*
 * Builds the sorted list of property rows that the properties page renders. Each entry of the
 * Config fronting property map becomes one PropertiesConfigInfo. A row is flagged as set when the
 * fronting.properties app-context properties hold a key of that name. When the override flag is
 * true, every row's read-only flag is cleared.
 */
package com.ibm.rdm.fronting.server.services.properties.internal;

import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ConfigImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *	Base parameters for rendering of JSP properties page
 */
public class PropertiesFeedInfo {
	
	
	/**
	 * Orders rows set ones first, then editable before read-only, then by name ignoring case; for
	 * example set A, unset read-only B and unset editable c sort as A, c, B.
	 */
	private class PropertiesConfigInfoComparable implements Comparator<PropertiesConfigInfo> {
		public int compare(PropertiesConfigInfo o1, PropertiesConfigInfo o2) {

			if (o1.isCurrentlySet() && !o2.isCurrentlySet()) {
				return -1;
			}
			if (!o1.isCurrentlySet() && o2.isCurrentlySet()) {
				return 1;
			}
			if (o1.isReadOnly() && !o2.isReadOnly()) {
				return 1;
			}
			if (!o1.isReadOnly() && o2.isReadOnly()) {
				return -1;
			}			
			return o1.getPropertyName().compareToIgnoreCase(o2.getPropertyName());
		}
	}

	private boolean override = false;
	
	public PropertiesFeedInfo() {
     }

	public PropertiesFeedInfo(boolean override) {
		this.override = override;
	}


	public List<PropertiesConfigInfo> getPropertiesConfigInfos(){
		List<PropertiesConfigInfo> infos = new ArrayList<PropertiesConfigInfo>();
		
		// Fails fast with IllegalStateException when the app-context properties cannot be loaded,
		// before any row is built.
		Properties props = Config.getInstance().getAppContextConfigProps("fronting.properties");
		if (props == null) {
			throw new IllegalStateException("Unable to retrieve application properties");
		}
		Properties propsInFile = Config.getInstance().getAppContextConfigProps("fronting.properties");
		Map<String, ConfigImpl.FrontingProperty> frontingProperties = Config.getInstance().getFrontingPropertyMap();
		for (String propName : frontingProperties.keySet()){
			
			ConfigImpl.FrontingProperty frontingProperty = frontingProperties.get(propName);
			boolean isReadOnly = frontingProperty.isReadOnly();
			if (isOverride()) {
				isReadOnly = false;
			}
			
			boolean isSet = propsInFile.get(propName) != null ? true : false;
			
			infos.add(new PropertiesConfigInfo(propName, frontingProperty.getValue(), isSet, isReadOnly));
		}
		
		Collections.sort(infos, new PropertiesConfigInfoComparable());
		
		return infos;
	}


	public boolean isOverride() {
		return override;
	}
	
	
}

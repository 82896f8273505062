/*
 * Holds two optional single children, each a typed wrapper that is set, fetched with a cast and
 * removed through ComplexType.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

/**
 * The zoning of a fabric: the configured and the active zoning, each at most once.
 */
public class Zoning extends ComplexType {
	public void setConfiguredZoning(ConfiguredZoning value) {
		setElementValue("ConfiguredZoning", value);
	}

	/**
	 * fabricProfileLogic.fabricZonesDefined treats a null here, or zero zones, as no configured
	 * zoning and then checks the active one.
	 */
	public ConfiguredZoning getConfiguredZoning() {
		return (ConfiguredZoning) getElementValue("ConfiguredZoning", "ConfiguredZoning");
	}

	public boolean removeConfiguredZoning() {
		return removeElement("ConfiguredZoning");
	}

	public void setActiveZoning(ActiveZoning value) {
		setElementValue("ActiveZoning", value);
	}

	public ActiveZoning getActiveZoning() {
		return (ActiveZoning) getElementValue("ActiveZoning", "ActiveZoning");
	}

	public boolean removeActiveZoning() {
		return removeElement("ActiveZoning");
	}
}

/*
 * Fills the fields of a packaging item with language-level defaults in one pass of execute,
 * overwriting the values the item already held for every field a step writes. Alias, class, csect,
 * hfs path, le parm and module become empty strings, and deleted, disttype, fmid, hfs data, mcs
 * class, original fmid, original state id, transform, updated and vpl take the matching
 * EDEFAULT_LANGUAGE constants from IPackagingElements. The order is fixed: generic fields first,
 * language fields next, packaging details last.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItemDefaults;

public class PackagingItemLanguageDefaults implements IPackagingItemDefaults {

	/**
	 * Because the steps run in this order, anything an overriding setPackagingDetails writes wins
	 * over the generic and language values set above it.
	 */
	public void execute(IPackagingItem packagingItem) {
		
		// set generic defaults first
		setDescription(packagingItem);
		setName(packagingItem);
		setIgnore(packagingItem);
		
		// set language specific defaults
		setAlias(packagingItem);
		setClazz(packagingItem);
		setCsect(packagingItem);
		setDeleted(packagingItem);
		setDisttype(packagingItem);
		setFmid(packagingItem);
		setHfsdata(packagingItem);
		setHfspath(packagingItem);
		setLeparm(packagingItem);
		setMcsclass(packagingItem);
		setModule(packagingItem);
		setOriginalFmid(packagingItem);
		setOriginalStateId(packagingItem);
		setTransform(packagingItem);
		setUpdated(packagingItem);
		setVpl(packagingItem);
		
		// set Packaging details defaults last
		setPackagingDetails(packagingItem);
	}

	public void setDescription(IPackagingItem packagingItem) {
		packagingItem.setDescription(""); //$NON-NLS-1$
	}

	public void setName(IPackagingItem packagingItem) {
		packagingItem.setName(""); //$NON-NLS-1$
	}

	/**
	 * Leaves the ignore flag untouched, so the item keeps whatever value it had before execute;
	 * only an override in a subclass makes this step set anything.
	 */
	public void setIgnore(IPackagingItem packagingItem) {
	}

	public void setAlias(IPackagingItem packagingItem) {
		packagingItem.setAlias(""); //$NON-NLS-1$
	}

	public void setClazz(IPackagingItem packagingItem) {
		packagingItem.setClazz(""); //$NON-NLS-1$
	}

	public void setCsect(IPackagingItem packagingItem) {
		packagingItem.setCsect(""); //$NON-NLS-1$
	}

	public void setDeleted(IPackagingItem packagingItem) {
		packagingItem.setDeleted(IPackagingElements.EDEFAULT_LANGUAGE_DELETED);
	}

	public void setDisttype(IPackagingItem packagingItem) {
		packagingItem.setDisttype(IPackagingElements.EDEFAULT_LANGUAGE_DISTTYPE);
	}

	public void setFmid(IPackagingItem packagingItem) {
		packagingItem.setFmid(IPackagingElements.EDEFAULT_LANGUAGE_FMID);
	}

	public void setHfsdata(IPackagingItem packagingItem) {
		packagingItem.setHfsdata(IPackagingElements.EDEFAULT_LANGUAGE_HFSDATA);
	}

	public void setHfspath(IPackagingItem packagingItem) {
		packagingItem.setHfspath(""); //$NON-NLS-1$
	}

	public void setLeparm(IPackagingItem packagingItem) {
		packagingItem.setLeparm(""); //$NON-NLS-1$
	}

	public void setMcsclass(IPackagingItem packagingItem) {
		packagingItem.setMcsclass(IPackagingElements.EDEFAULT_LANGUAGE_MCSCLASS);
	}

	public void setModule(IPackagingItem packagingItem) {
		packagingItem.setModule(""); //$NON-NLS-1$
	}

	public void setOriginalFmid(IPackagingItem packagingItem) {
		packagingItem.setOriginalFmid(IPackagingElements.EDEFAULT_LANGUAGE_ORIGINALFMID);
	}

	public void setOriginalStateId(IPackagingItem packagingItem) {
		packagingItem.setOriginalStateId(IPackagingElements.EDEFAULT_LANGUAGE_ORIGINALSTATEID);
	}

	public void setTransform(IPackagingItem packagingItem) {
		packagingItem.setTransform(IPackagingElements.EDEFAULT_LANGUAGE_TRANSFORM);
	}

	public void setUpdated(IPackagingItem packagingItem) {
		packagingItem.setUpdated(IPackagingElements.EDEFAULT_LANGUAGE_UPDATED);
	}

	public void setVpl(IPackagingItem packagingItem) {
		packagingItem.setVpl(IPackagingElements.EDEFAULT_LANGUAGE_VPL);
	}

	/**
	 * Does nothing here; as the last call in execute, an override sees every generic and language
	 * default already in place.
	 */
	public void setPackagingDetails(IPackagingItem packagingItem) {
	}
}

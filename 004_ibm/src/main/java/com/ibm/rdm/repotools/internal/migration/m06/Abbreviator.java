/*
 * Gives migration model objects short labels for printing. The first request for an object returns
 * that object's own toString rendered with a fresh label, and later requests for the same instance
 * return only the label.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;

import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * This is a utility class to abbreviate strings that will be printed as part of a toString(…)
 *
 */
class Abbreviator {

	/**
	 * Static, so numbering is shared by every Abbreviator and by both item kinds: if an item takes
	 * transformed_item_0, the next new version gets version_1.
	 */
	static AtomicLong index = new AtomicLong();
	/**
	 * Keyed by reference identity, so equal but distinct objects get separate labels.
	 */
	IdentityHashMap<Object, String> abbreviations = new IdentityHashMap<Object, String>();

	public String getAbbreviation(TransformedItem item) {
		String abbreviation = abbreviations.get(item);
		if (abbreviation != null)
			return abbreviation;
		StringBuilder res = new StringBuilder("transformed_item_");
		res.append(index.getAndIncrement());
		String abbrev = res.toString();
		abbreviations.put(item, abbrev);
		return item.toString(abbrev);
	}
	public Object getAbbreviation(VersionInfo versionInfo) {
		String abbreviation = abbreviations.get(versionInfo);
		if (abbreviation != null)
			return abbreviation;
		StringBuilder res = new StringBuilder("version_");
		res.append(index.getAndIncrement());
		String abbrev = res.toString();
		abbreviations.put(versionInfo, abbrev);
		return versionInfo.toString(abbrev);
	}

}

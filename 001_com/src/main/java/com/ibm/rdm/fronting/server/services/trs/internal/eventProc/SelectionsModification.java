/*
 * Collects the selection changes for one configuration in two insertion-ordered maps, each keyed
 * by versioned URL with a fictitious flag as value. One map holds newly selected URLs and the
 * other holds unselected URLs. Each add call records an optional removal and an optional addition.
 * Both maps stay null until first needed, so either getter may return null.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public class SelectionsModification {

	protected SelectionsModification()
	{
	}

	public void add( String sVersionedUrl_Removed, String sVersionedUrl_Added, boolean bFictitious )
	{
		if( sVersionedUrl_Removed == null ) {
			if( sVersionedUrl_Added != null ) {
				if( listSelectedResources == null )
					listSelectedResources = new LinkedHashMap<String,Boolean>();
				// If the URL is already selected, put keeps the key but replaces its flag with the
				// newest value, and a warning is logged.
				if( listSelectedResources.put( sVersionedUrl_Added, bFictitious ) != null )
					TrsLogger.warn("[SelectionsModification.add#1] Attempt to select resource <%s> that already exists in new selected resource list", sVersionedUrl_Added);
			}
		} else {
			// Removing a URL that was selected earlier in the same batch just cancels that
			// selection. Only otherwise is it recorded as unselected. Example: add(null,"a",f)
			// then add("a","b",f) leaves selected {b} and unselected still null.
			if( listSelectedResources == null || listSelectedResources.remove( sVersionedUrl_Removed ) == null ) {
				if( listUnselectedResources == null )
					listUnselectedResources = new LinkedHashMap<String,Boolean>();
				if( listUnselectedResources.put( sVersionedUrl_Removed, bFictitious ) != null )
					TrsLogger.warn("[SelectionsModification.add#2] Attempt to unselect resource <%s> that already exists in unselected resource list", sVersionedUrl_Removed);
			}

			if( sVersionedUrl_Added != null ) {
				if( listSelectedResources == null )
					listSelectedResources = new LinkedHashMap<String,Boolean>();
				if( listSelectedResources.put( sVersionedUrl_Added, bFictitious ) != null )
					TrsLogger.warn("[SelectionsModification.add#3] Attempt to select resource <%s> that already exists in selected resource list", sVersionedUrl_Added);
			}
		}
	}

	public Map<String,Boolean> getUnselected()
	{
		return listUnselectedResources;
	}

	public Map<String,Boolean> getSelected()
	{
		return listSelectedResources;
	}

	private LinkedHashMap<String,Boolean> listUnselectedResources = null;
	private LinkedHashMap<String,Boolean> listSelectedResources = null;

}

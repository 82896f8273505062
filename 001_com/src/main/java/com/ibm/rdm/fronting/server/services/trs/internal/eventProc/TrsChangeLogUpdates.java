/*
 * Folds a stream of creation, modification and deletion events into three URL sets, so a later
 * event can replace or absorb an earlier one for the same URL. Configuration selection changes are
 * kept separately, grouped per configuration URI. addEvent and addConfigSelectionsChange fill this
 * state. moveEvents then hands the URL sets to EventProcessResults as ChangeLogEvents and clears
 * them. Configuration changes are read through isConfigUpdatesEmpty and configUpdatesEntries, and
 * every collection stays null until first used.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrsChangeLogUpdates
{
	public void addEvent( ChangeLogEvent.EventType eventType, String url )
	{
		// A null or blank URL is logged as an error and nothing is recorded for it.
		if( CharUtil.isNullOrBlank( url ) )
		{
			TrsLogger.error( "Changelog rejecting null url for " + eventType );
			return;
		}

		switch( eventType )
		{
		case CREATION:
			{
				// A creation supersedes an earlier modification or deletion of the URL, but only
				// the first set that held it is cleared. Example: DELETION then CREATION of "u"
				// leaves only Created {u}.
				if( listModifiedUris != null && listModifiedUris.remove(url) )
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Created, <%s> was also removed from Modified", url );
				else
				if( listDeletedUris != null && listDeletedUris.remove(url) )
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Created, <%s> was also removed from Deleted", url );
				if( listCreatedUris == null )
					listCreatedUris = new HashSet<String>();
				listCreatedUris.add( url );
			}
			break;
		case MODIFICATION:
			{
				// A modification of a URL already created or deleted in this batch is absorbed by
				// that event.
				if( listCreatedUris != null && listCreatedUris.contains(url) ) {
					TrsLogger.debug("[TrsChangeLogUpdates] <%s> was found in Created and will not be added to Modified", url );
				} else
				if( listDeletedUris != null && listDeletedUris.contains(url) ) {
					TrsLogger.debug("[TrsChangeLogUpdates] <%s> was found in Deleted and will not be added to Modified", url );
				} else {
					if( listModifiedUris == null )
						listModifiedUris = new HashSet<String>();
					listModifiedUris.add( url );
				}
			}
			break;
		case DELETION:
			{
				// A deletion still records Deleted even if the URL was created in this batch.
				// Example: CREATION then DELETION of "u" leaves only Deleted {u}.
				if( listCreatedUris != null && listCreatedUris.remove(url) )
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Deleted, <%s> was also removed from Created", url );
				else
				if( listModifiedUris != null && listModifiedUris.remove(url) )
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Deleted, <%s> was also removed from Modified", url );
				if( listDeletedUris == null )
					listDeletedUris = new HashSet<String>();
				listDeletedUris.add( url );
			}
			break;
		}

	}

	/**
	 * Counts only URL events; configuration selection changes are not included.
	 */
	public int getEventsSize()
	{
		int nSize = 0;
		if( listCreatedUris != null )
			nSize += listCreatedUris.size();
		if( listModifiedUris != null )
			nSize += listModifiedUris.size();
		if( listDeletedUris != null )
			nSize += listDeletedUris.size();
		return nSize;
	}

	/**
	 * Registers configuration selections change.
	 * Registration updates the HashMap mapConfigModifications that is organized
	 * in this way:
	 *   Each key represents a configuration URI
	 *   Each value represents the selections modification (see class SelectionsModification)
	 *      that's being applied to the configuration.
	 * See also member variable mapConfigModifications.
	 */
	public SelectionsModification addConfigSelectionsChange( String sConfigurationUri, String sUnselectedUri, String sSelectedUri, boolean bFictitious )
	{
		SelectionsModification configurationModification = null;
		// One SelectionsModification is reused per configuration URI, so successive changes
		// combine through its add method.
		if( mapConfigModifications == null )
			mapConfigModifications = new HashMap<String,SelectionsModification>();
		else
			configurationModification = mapConfigModifications.get( sConfigurationUri );
		if( configurationModification == null )
		{
			configurationModification = new SelectionsModification();
			mapConfigModifications.put( sConfigurationUri, configurationModification );
		}

		configurationModification.add( sUnselectedUri, sSelectedUri, bFictitious );
		return configurationModification;
	}

	/**
	 * Each set is set to null after transfer, so a repeated call adds nothing until new events
	 * arrive. Configuration modifications are left untouched.
	 */
	protected void moveEvents( EventProcessResults results )
	{
		if( listCreatedUris != null) {
			moveEvents( listCreatedUris, ChangeLogEvent.EventType.CREATION, results );
			listCreatedUris = null;
		}
		if( listModifiedUris != null) {
			moveEvents( listModifiedUris, ChangeLogEvent.EventType.MODIFICATION, results );
			listModifiedUris = null;
		}
		if( listDeletedUris != null) {
			moveEvents( listDeletedUris, ChangeLogEvent.EventType.DELETION, results );
			listDeletedUris = null;
		}
	}

	protected boolean isConfigUpdatesEmpty()
	{
		// Returns true only until the first configuration change is registered; nothing here
		// clears the map.
		if( mapConfigModifications == null )
			return true;
		return false;
	}

	protected Set<Map.Entry<String,SelectionsModification>> configUpdatesEntries()
	{
		// Call only after isConfigUpdatesEmpty returns false, since the map is null before the
		// first registration.
		return mapConfigModifications.entrySet();
	}

	@Override
	public String toString()
	{
		if( (listCreatedUris == null || listCreatedUris.isEmpty()) &&
				(listModifiedUris == null || listModifiedUris.isEmpty()) &&
				(listDeletedUris == null || listDeletedUris.isEmpty()) ) {
			return "{ -no events- }";
		} else {
			StringBuilder strBuilder = new StringBuilder();
			// Empty sets are skipped, and each non-empty set goes on its own line in hash
			// iteration order.
			if( listCreatedUris != null && !listCreatedUris.isEmpty() )
				serializeUrisToString( strBuilder, "Created", listCreatedUris );
			if( listModifiedUris != null && !listModifiedUris.isEmpty() )
				serializeUrisToString( strBuilder, "Modified", listModifiedUris );
			if( listDeletedUris != null && !listDeletedUris.isEmpty() )
				serializeUrisToString( strBuilder, "Deleted", listDeletedUris );
			return strBuilder.toString();
		}
	}

	private static void moveEvents( HashSet<String> listUris, ChangeLogEvent.EventType eventType, EventProcessResults results )
	{
		for( String sUri : listUris )
		{
			// Blank entries are skipped before building events.
			if( CharUtil.isNullOrBlank( sUri ) )
				continue;
			results.addTrs20Event( new ChangeLogEvent( eventType, sUri) );
		}
	}

	private static void serializeUrisToString( StringBuilder strBuilder, String sTitle, HashSet<String> listUris )
	{
		// The newline is added only between sections, never before the first one.
		if( strBuilder.length() > 0 )
			strBuilder.append("\n");
		strBuilder.append( "{ \"" ).append( sTitle ).append( "\": [ " );
		boolean bFirstItem = true;
		for( String sUri : listUris ) {
			if( bFirstItem )
				bFirstItem = false;
			else
				strBuilder.append( ", " );
			strBuilder.append( "<" ).append(sUri).append( ">" );
		}
		strBuilder.append( " ]" );
	}

	private HashSet<String> listCreatedUris = null;
	private HashSet<String> listModifiedUris = null;
	private HashSet<String> listDeletedUris = null;


	/**
	 * Key: URI of TRS2.0 configuration
	 * Value: SelectionsModification describing selection changes of the TRS2.0 configuration
	 */
	private HashMap<String,SelectionsModification> mapConfigModifications = null;
}

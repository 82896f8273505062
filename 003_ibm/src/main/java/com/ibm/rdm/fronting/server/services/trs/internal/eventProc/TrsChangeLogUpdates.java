package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent.EventType;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for {@link EventProcessResults}, which stores properties of concepts
 * for which ChangeLog events were raised, and consolidates them.
 * 
 */
public class TrsChangeLogUpdates
{
	/**
	 * URIs of concepts for which Creation events were raised
	 */
	private HashSet<String> listCreatedUris = null;
	/**
	 * URIs of concepts for which Modification events were raised
	 */
	private HashSet<String> listModifiedUris = null;
	/**
	 * URIs of concepts for which Deletion events were raised
	 */
	private HashSet<String> listDeletedUris = null;
	
	
	/**
	 * Stores added and removed selections for Configurations
	 */
	private HashMap<String, SelectionsModification> mapConfigModifications = null;
	
	/**
	 * Add a ChangeLog event to the results.
	 * The event is added to the appropriate list, dependant on its type, and
	 * consolidation with events already added to the lists is made.
	 * @param eventType The event's type
	 * @param sUri The event's URI
	 */
	public void addEvent(EventType eventType, String sUri)
	{
		// The three sets are kept disjoint, so each URI ends up in at most one of Created,
		// Modified or Deleted. Example: modify X, then delete X leaves X only in Deleted. Delete
		// X, then create X leaves X only in Created.
		switch (eventType)
		{
			case CREATION:
				// A re-created concept drops an earlier Modified or Deleted entry
				if ((this.listModifiedUris != null) && this.listModifiedUris.remove(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Created, <%s> was also removed from Modified", new Object[]{sUri});
				}
				else if ((this.listDeletedUris != null) && this.listDeletedUris.remove(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Created, <%s> was also removed from Deleted", new Object[]{sUri});
				}
				if (this.listCreatedUris == null)
					this.listCreatedUris = new HashSet<String>();
				this.listCreatedUris.add(sUri);
				break;
			
			case MODIFICATION:
				// Make sure concept was not created OR deleted in this event list
				if ((this.listCreatedUris != null) && this.listCreatedUris.contains(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] <%s> was found in Created and will not be added to Modified", new Object[]{sUri});
					break;
				}
				if ((this.listDeletedUris != null) && this.listDeletedUris.contains(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] <%s> was found in Deleted and will not be added to Modified", new Object[]{sUri});
					break;
				}
				if (this.listModifiedUris == null)
					this.listModifiedUris = new HashSet<String>();
				this.listModifiedUris.add(sUri);
				break;
				
			case DELETION:
				// A deletion always wins over an earlier creation or modification. The URI is
				// recorded as Deleted even when it was created in this same batch.
				if ((this.listCreatedUris != null) && this.listCreatedUris.remove(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Deleted, <%s> was also removed from Created", new Object[]{sUri});
				}
				else if ((this.listModifiedUris != null) && this.listModifiedUris.remove(sUri))
				{
					TrsLogger.debug("[TrsChangeLogUpdates] Besides of adding to Deleted, <%s> was also removed from Modified", new Object[]{sUri});
				}
				if (this.listDeletedUris == null)
					this.listDeletedUris = new HashSet<String>();
				this.listDeletedUris.add(sUri);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Get total size of contained ChangeLog events
	 * @return total size of contained ChangeLog events
	 */
	public int getEventsSize()
	{
		// The three sets are disjoint and duplicates collapse in each set, so this sum counts
		// distinct consolidated events.
		int nSize = 0;
		if (this.listCreatedUris != null)
			nSize += this.listCreatedUris.size();
		if (this.listModifiedUris != null)
			nSize += this.listModifiedUris.size();
		if (this.listDeletedUris != null)
			nSize += this.listDeletedUris.size();
		return nSize;
	}
	
	/**
	 * Add a Configuration Selections modifications event
	 * @param sConfigurationUri The affected Configuration
	 * @param sUnselectedUri The versioned entity ("concept") inside the Configuration which was unselected
	 * @param sSelectedUri The versioned entity ("concept") inside the Configuration which replaced the unselected one
	 * @param bFictitious TRUE if modification did not actually take place (used for stored modifications which have reverted)
	 * @return The Configuration's aggregated set of modifications which this function appended the current modification to
	 */
	public SelectionsModification addConfigSelectionsChange(String sConfigurationUri, String sUnselectedUri, String sSelectedUri, boolean bFictitious)
	{
		SelectionsModification configurationModification = null;
		// The map is created lazily. Once it exists, isConfigUpdatesEmpty returns false even when
		// no entries were added.
		if (this.mapConfigModifications == null)
			this.mapConfigModifications = new HashMap<String, SelectionsModification>();
		else
			configurationModification = this.mapConfigModifications.get(sConfigurationUri);
		
		if (configurationModification == null)
		{
			configurationModification = new SelectionsModification();
			this.mapConfigModifications.put(sConfigurationUri, configurationModification);
		}
		// Modifications for one Configuration build up in a single SelectionsModification across
		// calls.
		configurationModification.add(sUnselectedUri, sSelectedUri, bFictitious);
		return configurationModification;
	}
	
	/**
	 * Moves the lists of events to another event processing result list
	 * @param results The results store to move events to
	 */
	protected void moveEvents(EventProcessResults results)
	{
		// Each set is set to null after it is moved, so calling this again does not add the events
		// twice. Configuration modifications are not moved here.
		if (this.listCreatedUris != null)
		{
			moveEvents(this.listCreatedUris, EventType.CREATION, results);
			this.listCreatedUris = null;
		}
		
		if (this.listModifiedUris != null)
		{
			moveEvents(this.listModifiedUris, EventType.MODIFICATION, results);
			this.listModifiedUris = null;
		}
		
		if (this.listDeletedUris != null)
		{
			moveEvents(this.listDeletedUris, EventType.DELETION, results);
			this.listDeletedUris = null;
		}
	}
	
	/**
	 * Check if Configuration updates collection is empty
	 * @return True if Configuration updates collections is empty
	 */
	protected boolean isConfigUpdatesEmpty()
	{
		if (this.mapConfigModifications == null)
			return true;
		return false;
	}

	/**
	 * Collection of modified Configuration URIs and their associated entries (unselected => selected)
	 * @return set of Configuration mappings
	 */
	protected Set<Map.Entry<String, SelectionsModification>> configUpdatesEntries()
	{
		// This must only be called after isConfigUpdatesEmpty returns false, because the map is
		// null until the first selection change.
		return this.mapConfigModifications.entrySet();
	}
	
	/**
	 * Returns a String containing all contained events
	 */
	@Override
	public String toString()
	{
		StringBuilder strBuilder = null;
		// Empty sets are treated like null sets, so the result is the "no events" text instead of
		// an empty string.
		if ( ((this.listCreatedUris != null) && (!this.listCreatedUris.isEmpty())) ||
		     ((this.listModifiedUris != null) && (!this.listModifiedUris.isEmpty())) ||
		     ((this.listDeletedUris != null) && (!this.listDeletedUris.isEmpty()))    )
		{
			strBuilder = new StringBuilder();
			if ((this.listCreatedUris != null) && (!this.listCreatedUris.isEmpty()))
			{
				serializeUrisToString(strBuilder, "Created", this.listCreatedUris);
			}
			
			if ((this.listModifiedUris != null) && (!this.listModifiedUris.isEmpty()))
			{
				serializeUrisToString(strBuilder, "Modified", this.listModifiedUris);
			}
			
			if ((this.listDeletedUris != null) && (!this.listDeletedUris.isEmpty()))
			{
				serializeUrisToString(strBuilder, "Deleted", this.listDeletedUris);
			}
			
			return strBuilder.toString();
		}
		else
			return "{ -no events- }";
	}
	
	private static void moveEvents(HashSet<String> listUris, EventType eventType, EventProcessResults results)
	{
		// Events are added in HashSet iteration order, so there is no set order within a type. All
		// creations still come before modifications and deletions.
		for (String sUri : listUris)
			results.addTrs20Event(new ChangeLogEvent(eventType, sUri));
	}

	private static void serializeUrisToString(StringBuilder strBuilder, String sTitle, HashSet<String> listUris)
	{
		// Each non-empty group goes on its own line. Example: Created {a} and Deleted {b} gives
		// two lines, { "Created": [ <a> ] } and { "Deleted": [ <b> ] }.
		if (strBuilder.length() > 0)
			strBuilder.append("\n");
		strBuilder.append("{ \"").append(sTitle).append("\": [ ");
		boolean bFirstItem = true;
		for (String sUri : listUris)
		{
			if (bFirstItem)
				bFirstItem = false;
			else
				strBuilder.append(", ");
			
			strBuilder.append("<").append(sUri).append(">");
		}
		strBuilder.append(" ] }");
	}
}

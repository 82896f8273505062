/*
 * Builds StorageVolume objects on the given StorageSystem from the attribute lines of a
 * logical-drive listing. handleAttribute matches each attribute name against the attributes table
 * and uses the matching index to pick a PHASE_ case. The name case creates the volume, and the
 * other cases (WWN, owners, capacity, pool, status) write into it through the shared currVolume
 * field. handleTitle can also set currVolume, by looking up an existing volume from a "Logical
 * Drive " title. Each drive's name attribute or title must therefore come before that drive's
 * other attributes.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.SCSIController;
import com.ibm.rdm.sspt.storage.StoragePool;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

class FAStTLogicalDrives extends BaseObj 
{
	private static Log log = SSPTLogFactory.getLog(FAStTLogicalDrives.class.getName());
	
	/**
	 * Names are matched exactly and case-sensitively, and the matching position is used as the
	 * switch selector, so each entry must sit at the index of the PHASE_ constant that handles it.
	 */
	private static String attributes[] =
	{
		"Logical Drive name",
		"World-wide name", 
		"Owned by controller in slot",
		"Capacity", 
		"Current owner", 
		"Logical Drive ID", 
		"Associated array", 
		"Status"
	};
		
	/**
	 * These are indices into attributes, so reordering either the array or these constants changes
	 * which handler runs for a name.
	 */
	private static final int PHASE_DEV_STATUS 			= 7;
	private static final int PHASE_ASSOC_ARRAY 			= 6;
	private static final int PHASE_WWN_ALTERNATIVE 		= 5;
	private static final int PHASE_CURRENT_CONTROLLER	= 4;
	private static final int PHASE_CAPACITY 			= 3;
	private static final int PHASE_CONTROLLER 			= 2;
	private static final int PHASE_WWN 		 			= 1;
	private static final int PHASE_NAME 				= 0;
		
	private static String TITLE_LOG_DRIVE = "Logical Drive ";
	private static String CONTROLLER_PREFIX = "Controller in slot ";
	
	/**
	 * This is the volume that every handler below writes into. It is replaced by each name
	 * attribute or "Logical Drive " title.
	 */
	private StorageVolume currVolume;

	private StorageSystem storageSystem;
	
	FAStTLogicalDrives(FAStTStorage storage, StorageSystem storageSystem)
	{
		super(storage);
		this.storageSystem = storageSystem;
	}
	
	public void setStorageSystem(StorageSystem storageSystem) 
	{
		this.storageSystem = storageSystem;
	}

	@Override
	public BaseObj upperLevelObject(String value, int level)
	{
		// At level 0, control goes back to previousObject; at any other level this object keeps
		// handling input.
		if (level == 0)
			return previousObject;
		return this;
	}
	
	@Override
	public BaseObj lowerLevelObject(String value, int level)
	{
		return this;
	}
	
	@Override
	void handleAttribute(Attribute attribute) throws ParserException 
	{	
		// The eight names are distinct, so at most one case runs per attribute even though the
		// loop does not stop at the first match.
		for (int i = 0 ; i < attributes.length ; i += 1)
		{
			if (attribute.getName().compareTo(attributes[i]) != 0)
				continue;
			
			StringTokenizer init = null;
			switch (i)
			{
			case PHASE_NAME:
			{
				log.debug("handleAttribute - creating storageVolume with name " + attribute.getVal());
				currVolume = storageSystem.createStorageVolume(attribute.getVal());
				break;
			}
			case PHASE_WWN:
			{
				log.debug("handleAttribute - setting storageVolume wwn to " + attribute.getVal());
				currVolume.setWWN(attribute.getVal());
				break;
			}
			case PHASE_CONTROLLER:
			{
				//check if this is correct, or does the attribute
				//use the phrase : Current owner
				init = new StringTokenizer(attribute.getVal(),", ");
				while (init.hasMoreTokens())
				{
					// The value is split on commas and spaces, so "A, B" yields slots "A" and "B".
					// Each slot must resolve to a controller, or the whole attribute fails with
					// ParserException.
					String slotId = init.nextToken();
					SCSIController controller = storageSystem.getControllerAtSlot(slotId);
					if (controller == null)
					{
						throw new ParserException("FAStTLogicalDrives.handleAttribute - failed to find controller at slot " + slotId +
								" in storage system " +storageSystem.getName());
					}
					log.debug("handleAttribute - adding owner to storageVolume");
					currVolume.addOwner(controller);
				}
				
				break;
			}
			case PHASE_CAPACITY:
			{
				long sizeInMBytes = getSizeInMBytes(attribute.getVal());
				log.debug("handleAttribute - setting storageVolume size to " + sizeInMBytes);
				currVolume.setSize(sizeInMBytes);
				break;
			}
			case PHASE_CURRENT_CONTROLLER:
			{
				String controllerIDs = attribute.getVal();
				// remove the "Controller in slot " prefix:				
				int pos = controllerIDs.indexOf(CONTROLLER_PREFIX);
				// For example, "Controller in slot B" leaves "B". A value without the prefix is
				// tokenized whole.
				if (pos != -1)
				{
					controllerIDs = controllerIDs.substring(pos + CONTROLLER_PREFIX.length());
				}
				init  = new StringTokenizer(controllerIDs,", ");
				while (init.hasMoreTokens())
				{
					String slotId = init.nextToken();
					SCSIController controller = storageSystem.getControllerAtSlot(slotId);
					if (controller == null)
					{
						throw new ParserException("FAStTLogicalDrives.handleAttribute - failed to find controller at slot " + slotId +
								" in storage system " +storageSystem.getName());
					}
					log.debug("handleAttribute - adding owner to storageVolume");
					currVolume.addOwner(controller);
				}
				break;
			}
			case PHASE_WWN_ALTERNATIVE:
			{
				String wwn = attribute.getVal();
				// Colons are stripped, so "12:34:AB" is stored as "1234AB". A value with no colon
				// is stored as given.
				if (wwn.indexOf(':') != -1)
				{
					log.debug("storageVolume wwn was read as " + wwn);
					// remove ':'
					
					char wwnArray[] = wwn.toCharArray();
					StringBuffer newWWN = new StringBuffer();
					for (int j = 0; j < wwn.length(); j++)
					{
						if (wwnArray[j] != ':')
							newWWN.append(wwnArray[j]);
					}
					
					log.debug("handleAttribute - setting storageVolume wwn to " + wwn);
					
					wwn = newWWN.toString();
				}
				
				currVolume.setWWN(wwn);
				break;
			}
			case PHASE_ASSOC_ARRAY:
			{
				log.debug("handleAttribute - Array number: " +attribute.getVal());
				//get the pool corresponding to this number
				
				StoragePool pool = null;
				// A non-numeric value leaves pool null, just like an unknown number.
				try 
				{
					pool = storageSystem.getPoolByNumber
					(Integer.parseInt(attribute.getVal()));
				}
				catch(NumberFormatException e)
				{
					// do nothing, pool will be null
				}
				// A missing pool only logs a warning, so the volume stays outside any pool and the
				// parse goes on.
				if (pool == null)
				{
					log.warn("handleAttribute - Failed to find array number "
							+ attribute.getVal());
					break;
				}
				
				pool.addVolume(currVolume);
				
				break;				
			}
			case PHASE_DEV_STATUS:
			{
				// Matching is by upper-cased prefix, so "Optimal" gives 0, "Failed" gives -2 and
				// "Offline" gives -1. Any other status leaves the volume's status unchanged.
				String status = attribute.getVal().toUpperCase();
				
				log.debug("handleAttribute - Device status : " + status);
				
				if (status.startsWith("OPTIMAL"))
				{
					currVolume.setStatus(0);
				}
				else if (status.startsWith("FAILED"))
				{
					currVolume.setStatus(-2);
				}
				else if (status.startsWith("OFFLINE"))
				{
					currVolume.setStatus(-1);
				}

				break;
			}
			default:
			{
				break;
			}
			}
		}	
		
		// Every attribute, matched or not, is also recorded in attrMap under its name.
		attrMap.put(attribute.getName(), attribute.getVal());
	}

	@Override
	void handleTitle(String title) 
	{
		// For example, "Logical Drive Data1" makes the existing volume "Data1" current, so later
		// attributes update it instead of a new volume.
		if (title.startsWith(TITLE_LOG_DRIVE))
		{
			String volumeName = title.substring(TITLE_LOG_DRIVE.length());
			currVolume = storageSystem.getStorageVolume(volumeName);
		}
	}
}

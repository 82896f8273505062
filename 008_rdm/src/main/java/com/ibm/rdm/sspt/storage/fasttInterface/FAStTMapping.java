/*
 * Reads the mapping, topology and host-type sections of the same listing and records host groups,
 * hosts, host ports, supported host types and LUN mappings on the StorageSystem given through
 * setStorageSystem, which must be called before any line is handled. handleTitle switches the
 * phase field on "TOPOLOGY" and "NVSRAM" headers and records column offsets on a "VOLUME NAME"
 * header. Other titles go to parseTopology or parseHostTypeTitle by phase, or else become LUN
 * mappings. handleAttribute likewise routes attributes to host-type or topology handling.
 * currGroup, currHost, the port fields and currHostType carry context from line to line, so a
 * group must precede its hosts and a host its ports.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.HostGroup;
import com.ibm.rdm.sspt.storage.HostType;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import org.apache.commons.logging.Log;

class FAStTMapping extends BaseObj 
{
	private static Log log = SSPTLogFactory.getLog(FAStTMapping.class.getName());
	
	private StorageSystem storageSystem;
	
	/**
	 * phase starts at 0 (PHASE_MAPPINGS) as a default int, and changes only when a section header
	 * is seen.
	 */
	private static int PHASE_MAPPINGS	= 0;
	private static int PHASE_TOPOLOGY	= 1;
	private static int PHASE_HOST_TYPES	= 2;
	
	private int phase;
	
	private static String TITLE_HOST 					= "Host ";
	private static String TITLE_HOST_GROUP_1 			= "HOST GROUP ";
	private static String TITLE_HOST_GROUP_2 			= "[Host Group ";
	private static String TITLE_HOST_GROUP_3 			= "[Default Group]";
	private static String TITLE_HOST_PORT 				= "Host Port ";
	private static String TITLE_HOST_TYPES 				= "NVSRAM ";
	
	private static String TITLE_LOGICAL_DRIVE = "Logical Drive ";
	private static String TITLE_MAPPING 	  = "Logical Drive-To-LUN Mappings";
	private static String TITLE_TOPOLOGY 	  = "TOPOLOGY"; // upper case is considered
	
	private static final String TITLE_HOST_TYPE_INDEX = "Index";
	
	/**
	 * A mapping row whose volume name starts with this text, and which names no known volume, is
	 * skipped without a warning.
	 */
	private static String DEV_ACCESS_STR 	  = "Access Logical Drive";
	/* Items under Logical Drive-To-LUN Mappings */
	   /* user label                             LUN controller Accessible By Volume Status */
	private static String[] MAPPING_ELEMENTS  = { "VOLUME NAME", 
													 "LUN",
													 "CONTROLLER",
													 "ACCESSIBLE BY",
													 "VOLUME STATUS",																	
													};
	/**
	 * A column's text runs from its own header offset to the next column's offset. So the host
	 * name (MAP_ACCESS, 3) ends where "VOLUME STATUS" begins, and "VOLUME STATUS" (4) is only ever
	 * used as an end marker.
	 */
	private static final int MAP_VOLUME  		= 0;
	private static final int MAP_LUN 			= 1;
	private static final int MAP_ACCESS        = 3;
	
	
	/**
	 * Holds the start offset of each MAPPING_ELEMENTS header in the last column header line.
	 * handleTitle writes it and buildMAppingTable reads it.
	 */
	private int[] MAPPING_INDEX;
	
	private static String[] TOPOLOGY_ATTRIBUTES = {
													 "Host Group",
													 "Host",
													 "Host Port",													 													 
													 "Alias",
													 "Type",
													 };
	
	/**
	 * These are positions in TOPOLOGY_ATTRIBUTES and are used as the switch selector in
	 * handleAttribute.
	 */
	private static final int ATTR_HOST_GROUP 		= 0;
	private static final int ATTR_HOST 			= 1;
	private static final int ATTR_HOST_PORT 	= 2;
	private static final int ATTR_ALIAS       	= 3;
	private static final int ATTR_TYPE        	= 4;
	
	private static final String ATTR_ADT_STATUS   				= "ADT status";
	private static final String ATTR_HOST_TYPE_NAME 			= "Name";
	private static final String ADT_STATUS_ENABLED 				= "Enabled";
	private static final String ADT_STATUS_DISABLED 			= "Disabled";

	/**
	 * These fields hold context shared between lines. Hosts are placed in currGroup, and ports are
	 * added to currHost using the last WWPN and alias read.
	 */
	private HostGroup currGroup;
	private Host currHost;
	private String  currPortWWPN;
	private String  currPortName;
	private String  currPortType;
	
	// current host type:
	private HostType currHostType;
	
	private void initState()
	{
		// There is one offset slot per MAPPING_ELEMENTS entry (five).
		MAPPING_INDEX = new int[5];
		currHostType = null;
	}
	
	FAStTMapping(BaseObj parent)
	{
		super(parent);
		
		initState();
	}
	
	void setStorageSystem(StorageSystem storageSystem) 
	{
		this.storageSystem = storageSystem;
	}
	
	@Override
	BaseObj upperLevelObject(String value, int level)
	{
		if (level == 0)
		{
			// the last host type of the older format has no following Index line to add it
			if (currHostType != null && currHostType.getName() != null)
			{
				storageSystem.addSupportedHostType(currHostType);
				currHostType = null;
			}
			return previousObject;
		}
		return this;
	}
	
	@Override
	BaseObj lowerLevelObject(String value, int level)
	{
		return this;
	}
	
	/**
	 * Fills in currHostType for the older host-type format, where an "Index" title creates the
	 * object and later attributes supply its Name and ADT status. Names are compared ignoring
	 * case, and any other attribute name is an error.
	 */
	private final void parseHostTypeAttribute(Attribute attribute) throws ParserException
	{
		String attName = attribute.getName();
		String attValue = attribute.getVal();
		
		log.debug("parseHostTypeAttribute - attribute with name= " + attName +", value=" +attValue);
		
		if (currHostType == null)
		{
			throw new ParserException("parseHostTypeAttribute - failed to handle attribute , no current host type was created before");
		}
		
		
		if (attName.compareToIgnoreCase(ATTR_HOST_TYPE_NAME) == 0)
		{
			attValue = attValue.trim();
			
			currHostType.setName(attValue);
		}
		else if (attName.compareToIgnoreCase(ATTR_ADT_STATUS) == 0)
		{
			// This is a substring test with "Enabled" checked first. "Disabled" does not contain
			// "Enabled" because of the capital E, so the two never collide.
			if (attValue.indexOf(ADT_STATUS_ENABLED) >= 0)
			{
				// this is enabled
				currHostType.setAdtEnabled(true);
			}
			else if (attValue.indexOf(ADT_STATUS_DISABLED) >= 0)
			{
				// disabled
				currHostType.setAdtEnabled(false);				
			}
			else
			{
				throw new ParserException("parseHostTypeAttribute - failed to find out ADT status");
			}
		}
		else
		{
			throw new ParserException("parseHostTypeAttribute - failed to handle attribute");			
		}		
	}
	
	@Override
	void handleAttribute(Attribute attribute) throws ParserException 
	{	
		// A mappings header that arrives as an attribute line resets phase, so later titles are
		// read as mapping rows.
		if (attribute.getName().startsWith(TITLE_MAPPING))
		{
			phase = PHASE_MAPPINGS;
			return;
		}
		
		if (phase == PHASE_HOST_TYPES)
		{
			// parse this attribute differently
			parseHostTypeAttribute(attribute);
			return;
		}
		
		String attValue = attribute.getVal();
		
		// Names are compared ignoring case, and every case returns, so only the first match acts.
		for (int kk = 0; kk < TOPOLOGY_ATTRIBUTES.length; kk += 1)
		{
			if (attribute.getName().compareToIgnoreCase(TOPOLOGY_ATTRIBUTES[kk]) != 0)
				continue;
			
			switch (kk)
			{
			case ATTR_HOST_GROUP:
				log.debug("handleAttribute - creating  host group in storage system "+storageSystem.getName());
				// Later Host attributes are placed in this group.
				currGroup = storageSystem.createHostGroup(attValue);
				return;
			case ATTR_HOST:
			{
				Host host = storageSystem.getHostByName(attValue);
				// An existing host is moved into the current group instead of being duplicated.
				// Both branches need currGroup, set by an earlier Host Group attribute or group
				// title.
				if (host == null)
				{
					log.debug("handleAttribute - create a host: " + attValue	
							  + ", in group: " + currGroup.getName());
					host = storageSystem.createHost(attValue, currGroup.getName());					
				}
				else
				{
					host.setGroupName(currGroup.getName());
				}
				
				currHost = host;
				log.debug("handleAttribute - current host: "
						+ currHost.getName());
				return;
			}
			case ATTR_HOST_PORT:
				currPortWWPN = attValue;
				log.debug("handleAttribute- portWWPN= " + currPortWWPN);
				return;
			case ATTR_ALIAS:
				currPortName = attValue;
				log.debug("handleAttribute- portName= "+ currPortName);
				return;
			case ATTR_TYPE:
				// "Type" completes a port, using the Host Port and Alias values stored earlier, so
				// those must come before it within the same host.
				currPortType = attValue;
				
				log.debug("handleAttribute- create Host Port: "
						+ currPortName + "/" + currPortWWPN+ "/" +currPortType);
				currHost.createPort(currPortName, currPortWWPN, currPortType);
				return;  
			default:
				log.warn("Unsupported attribute :" +
						attribute.getName());
			} // end of switch
		} // end of define attributes

	}
	
	/**
	 * Parses a title already stripped of "Logical Drive ". For "Vol1, LUN 3, Host hostA": comma is
	 * 4, so the volume is "Vol1". The second comma is at 11, so the LUN is the text from 4+6=10 to
	 * 11, "3". The host name starts at 11+1+6=18, giving "hostA".
	 */
	private final void buildMapping(String lastTitle) 
	{
		int comma = lastTitle.indexOf(',');
		String volumeName = lastTitle.substring(0, comma);
		
		StorageVolume volume = storageSystem.getStorageVolume(volumeName);
		// An unknown volume only logs a warning, and no mapping or host is created.
		if (volume == null)
		{
			log.warn("buildMapping - failed to find volume " + volumeName
					+ ", title string was " + lastTitle);
			return;								
		}
		
		int colonPos = lastTitle.indexOf(',',comma +1);
		int lun = Integer.parseInt(lastTitle.substring(comma + ", LUN ".length(), colonPos));
		String hostName = lastTitle.substring(colonPos + 1 + " Host ".length());
		
		Host host = storageSystem.getHostByName(hostName);
		if (host == null)
		{
			log.debug("buildMapping - creating host "
					+hostName +" in storage system "+storageSystem.getName());
			// A host first seen here gets the group name "Unknown" and becomes currHost.
			host = storageSystem.createHost(hostName,"Unknown");// we don't have group name for now
			currHost = host;
		}
		
		log.debug("buildMapping - creating lun mapping betwen host " 
				 + hostName
                 + "and volume "+volume.getName()+" in storage system "
                 +storageSystem.getName());
		
		storageSystem.createLUNMapping(host, volume, lun);		
	}
	/**
	 * Cuts fields by the offsets saved from the header. If "VOLUME NAME", "LUN" and "ACCESSIBLE
	 * BY" start at 0, 13 and 30, and "CONTROLLER" and "VOLUME STATUS" at 18 and 45, then row
	 * characters 0-13, 13-18 and 30-45 give the volume, the LUN and the host, each trimmed.
	 */
	private final void buildMAppingTable(String lastTitle) 
	{
		String volumeName = lastTitle.substring(MAPPING_INDEX[MAP_VOLUME],
					MAPPING_INDEX[MAP_VOLUME + 1]).trim();
		String lun = lastTitle.substring(MAPPING_INDEX[MAP_LUN],
				MAPPING_INDEX[MAP_LUN + 1]).trim();
		String hostName = lastTitle.substring(MAPPING_INDEX[MAP_ACCESS],
				MAPPING_INDEX[MAP_ACCESS + 1]).trim();
		
		
		if (hostName.startsWith(TITLE_HOST))
		{
			// For example, "Host hostA" becomes "hostA".
			hostName = hostName.substring(TITLE_HOST.length());
		}
		
		log.debug("Build Mapping Table: volume:"
					+ volumeName + " lun:" + lun + " Host"
					+ hostName);
		
		StorageVolume volume = storageSystem.getStorageVolume(volumeName);
		if (volume == null)
		{
			if (!volumeName.startsWith(DEV_ACCESS_STR))
			{
				log.warn("buildMappingTable - failed to find volume "
						+ volumeName + ", title string was " + lastTitle);
			}
			
			return;								
		}
		
		// A non-numeric LUN throws NumberFormatException. This branch of handleTitle has no try,
		// so the exception is not wrapped in ParserException.
		int lunInt = Integer.parseInt(lun);
		
		Host host = storageSystem.getHostByName(hostName);
		if (host == null)
		{
			log.debug("buildMappingTable - creating host "
					+hostName +" in storage system "+storageSystem.getName());
			host = storageSystem.createHost(hostName,"Unknown");// we don't have group name for now
			currHost = host;
		}
		
		log.debug("buildMappingTable - creating lun mapping betwen host " 
				 + hostName
             + "and volume "+volume.getName()+" in storage system "
             +storageSystem.getName());
		
		storageSystem.createLUNMapping(host, volume, lunInt);		
	}
	
	/**
	 * The "Host Port " test must stay before the "Host " test, because every port title also
	 * starts with "Host ".
	 */
	private final void parseTopology(String title)
	{
		if (title.startsWith(TITLE_HOST_GROUP_3))
		{
			log.debug("parseTopology - creating default host group in storage system "+storageSystem.getName());
			currGroup = storageSystem.createHostGroup("DefaultGroup");
			return;
		}
		else if (title.startsWith(TITLE_HOST_GROUP_2))
		{
			// For example, "[Host Group G1]" gives group "G1".
			String groupName = title.substring(TITLE_HOST_GROUP_2.length(),
					title.indexOf("]"));
			
			log.debug("parseTopology - create host group "+groupName +" in storage system " +storageSystem.getName());
			currGroup = storageSystem.createHostGroup(groupName);
			return;
		}
		else if (title.toUpperCase().startsWith(TITLE_HOST_GROUP_1))
		{
			// The prefix test ignores case, but the name keeps its original case, so "Host Group
			// Sales" gives "Sales".
			String groupName = title.substring(TITLE_HOST_GROUP_1.length());
			log.debug("parseTopology - create host group "+groupName +" in storage system " +storageSystem.getName());
			currGroup = storageSystem.createHostGroup(groupName);
			return;
		}
		else if (title.startsWith(TITLE_HOST_PORT))
		{
			// For example, "Host Port P1/1234, Type=LNX" gives port "P1", WWPN "1234" and type
			// "LNX", with the WWPN taken from the slash to the first comma.
			String hostPort = title.substring(TITLE_HOST_PORT.length(), title
					.indexOf("/"));
			
			//extract port wwn:
			String portWWN = title.substring(title.indexOf("/")+1,title.indexOf(","));
			
			// now extract the type:
			String hostPortType = title.substring(title.indexOf("=")+1);
			
			log.debug("parseTopology - create host port " + hostPort
					+ " with wwpn " + portWWN + " in host "+currHost.getName() + 
					"of type "+hostPortType);
			currHost.createPort(hostPort, portWWN,hostPortType);
			return;
		}
		else if (title.startsWith(TITLE_HOST))
		{
			String hostName = title.substring(TITLE_HOST.length());
			Host host = storageSystem.getHostByName(hostName);
			if (host == null)
			{
				log.debug("parseTopology - create a host: " + hostName
						+ ", in group: " + currGroup.getName());
				host = storageSystem.createHost(hostName, currGroup.getName());
			}
			else
			{
				host.setGroupName(currGroup.getName());
			}
			currHost = host;
			return;
		}
	}
	
	
	/**
	 * parse common host types 
	 * @param title
	 * @throws ParserException
	 */
	private final void parseHostTypeTitle(String title) throws ParserException
	{
		
		// "Index" titles start a multi-line host-type entry; any other title holds a whole entry
		// on one line.
		if (title.startsWith(TITLE_HOST_TYPE_INDEX))
		{
			newHostTypeOld(title);
		}
		else
		{
			// this is the new format
			newHostType(title);
		}
	}
	
	
	/**
	 * For example, in "3 (Default)  Enabled  Linux", "Enabled" is found at a position greater than
	 * 0. The text before it trims to "3 (Default)", which is cut to "3". The text after "Enabled",
	 * trimmed, is the name "Linux". If the status word is at position 0 or absent, the line is
	 * ignored.
	 */
	private final void newHostType(String title) throws ParserException
	{
		log.trace("newHostType - enter, string=" +title);
		
		boolean isADTEnabled = false;
		int adtIndex = title.indexOf(ADT_STATUS_ENABLED);
		if (adtIndex > 0)
		{
			isADTEnabled = true;
		}
		else
		{
			adtIndex = title.indexOf(ADT_STATUS_DISABLED);
			if (adtIndex <= 0)
			{
				// the title string is not consistent
				return;
			}
		}
		
		String num = title.substring(0, adtIndex);
		
		adtIndex = adtIndex + (isADTEnabled ? ADT_STATUS_ENABLED.length() : ADT_STATUS_DISABLED.length());
		
		num = num.trim();
		int index = num.indexOf("(Default)");
		if (index > 0)
		{
			num = num.substring(0, index).trim();
		}
		int numInt = Integer.parseInt(num);		
		
		String hostTypeName = title.substring(adtIndex).trim();
		
		HostType hostType = new HostType(numInt, hostTypeName, isADTEnabled);
		
		// add this host type to the host types that are supported
		storageSystem.addSupportedHostType(hostType);
		
		log.trace("newHostType - exit");
	}
	
	
	private final void newHostTypeOld(String title) throws ParserException
	{
		log.trace("newHostTypeOld - enter, string=" +title);
		
		// The previous entry is complete once its Name was read, so it is added before a new one
		// starts. An entry without a name is an error.
		if (currHostType != null)
		{
			log.debug("newHostTypeOld - there was host type object created from previous lines");
			
			if (currHostType.getName() == null)
			{
				throw new ParserException("newHostTypeOld - host type object was not fully created");				
			}
			
			// add the current host type to the storage system:
			storageSystem.addSupportedHostType(currHostType);
			
			currHostType = null;
		}
		
		String num = title.substring(TITLE_HOST_TYPE_INDEX.length());
		num = num.trim();
		// Unlike newHostType, this looks for the upper-case "(DEFAULT)", so "Index 2 (DEFAULT)"
		// gives 2.
		int index = num.indexOf("(DEFAULT)");
		if (index > 0)
		{
			num = num.substring(0, index).trim();
		}
		int numInt = Integer.parseInt(num);
		
		currHostType = new HostType(numInt);
		
		log.trace("newHostTypeOld - exit");
	}
	
	@Override
	void handleTitle(String title) throws ParserException
	{		
		// This header test runs before the phase checks, so a column header is recognized in any
		// phase. Every one of the five headers must be present, or the line fails.
		if (title.startsWith(MAPPING_ELEMENTS[MAP_VOLUME]))
		{
			for (int i = 0 ; i < MAPPING_ELEMENTS.length ; i += 1)
			{
				MAPPING_INDEX[i] = title.indexOf(MAPPING_ELEMENTS[i]);
				if (MAPPING_INDEX[i] == -1)
				{
					throw new ParserException("handle MAPPING - failed to handle line: " +title);
				}
			}
			return;
		}
		else if (title.toUpperCase().startsWith(TITLE_TOPOLOGY))
		{
			log.debug("Setting to phase TOPOLOGY");
			phase = PHASE_TOPOLOGY;
			return;
		}
		else if (title.toUpperCase().startsWith(TITLE_HOST_TYPES))
		{
			log.debug("Setting to phase HOST_TYPES");
			phase = PHASE_HOST_TYPES;
			return;
		}
		else if (phase == PHASE_TOPOLOGY)
		{
			// Any failure inside the topology parser, including substring errors, is rethrown as
			// ParserException carrying the offending line.
			try 
			{
				parseTopology(title);
			}
			catch(Exception e)
			{
				throw new ParserException("handleTitle - failed to handle line: " + title, e);
			}
			return;
		}
		else if (phase == PHASE_HOST_TYPES)
		{
			try 
			{
				parseHostTypeTitle(title);
			}
			catch(Exception e)
			{
				throw new ParserException("handleTitle - failed to handle line: " + title, e);
			}
			return;
		}
		
		
		// Outside the topology and host-type phases, a "Logical Drive " title uses the comma
		// layout, and any other title is cut by the saved column offsets.
		if (title.startsWith(TITLE_LOGICAL_DRIVE))
			buildMapping(title.substring(TITLE_LOGICAL_DRIVE.length()));
		else
			// decode by the column positions found in the mapping header
			buildMAppingTable(title);
	}
}

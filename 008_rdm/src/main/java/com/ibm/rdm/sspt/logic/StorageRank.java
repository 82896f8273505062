package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.fabric.FabricManager;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.SCSIController;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
* This class provides the logic to rank a storage system in terms of capabilities
* available to it based on wwpns of a host
*/
class StorageRank
{
   private static Log log = 
   		SSPTLogFactory.getLog
   			(StorageRank.class.getName());
   
   // Constants to calculate rank
	public static final int NONE_PORTS_CONFIGURED = 0;
	/**
	 * Port configuration states, ordered from conflict (-1) up to all configured (2).
	 */
	public static final int ALL_PORTS_CONFIGURED = 2;
	public static final int SOME_PORTS_CONFIGURED = 1;
	public static final int CONFLICTED_PORTS_CONFIGURED = -1;
	
	/**
	 * srmRank takes exactly one of these values, because pool and drive availability are never
	 * added together.
	 */
	public static final int SRM_NO_AVAILABLE_STORAGE           = 0;
	public static final int SRM_AVAILABLE_UNALLOCATED_SPACE    = 1;
	public static final int SRM_AVAILABLE_POOL                 = 2;

	private static final int SRM_FACTOR = 10;
	
   // description of several data elements kept in this class
   private String storageName;
	private String hostName;
	private String hostGroupName; 
	private String configuredHostName;
	private Vector missingPorts;
	private Vector availableControllers;
	private String advisedController;
    private boolean isIPAccessible;
	private int srmRank;
	private int fabricRank;
	private boolean mngConnRank;
	
	// topology ranking 
	private final int TOPOLOGY_RANK_OK;
	private final int TOPOLOGY_RANK_NO_PORTS;
	private int topologyRank;
	
	private int portsConfigRank;
	private boolean activePathes;
	private Vector driveNamesList;
	private String candidatePoolName;
	private boolean storageMappingCapability;
	private String unavailabilityMessage;
	
	/**
	 * checks if the storage system is available for the host, including
	 * the ports configuration and topology ranks
	 * @return true if it is OK
	 */
	boolean isAvailable()
	{
	  log.trace("isAvailable - enter");
	  log.debug(new StringBuffer("isAvailable - mngConnRank=").append(mngConnRank).
	      append(", isIPAccessible=").append(isIPAccessible).toString());
	  // The checks run in a fixed order and the first failing one sets the message, so getMessage
	  // reports only the earliest reason. An unreachable system, or one with no controller that
	  // has paths, fails here before space or connectivity are looked at.
	  if (false == mngConnRank || false == isIPAccessible )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("REASON_RANK_IP", storageName);
	    return false;
	  }
	  log.debug(new StringBuffer("isAvailable - srmRank=").append(srmRank).
          append(", fabricRank=").append(fabricRank).toString());

	  // The combined reason is tested before the single ones. Otherwise a system lacking both
	  // space and connectivity would report only missing space.
	  if( srmRank == SRM_NO_AVAILABLE_STORAGE && fabricRank == 0 )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("REASON_RANK_BOTH", storageName);
	    return false;
	  }
	  else if( srmRank == SRM_NO_AVAILABLE_STORAGE )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("REASON_RANK_SPACE", storageName);
	    return false;		
	  }
	  else if( fabricRank == 0 )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("REASON_RANK_CONNECT", storageName);
	    return false;		
	  }
	  log.debug(new StringBuffer("isAvailable - storageMappingCapability=").append(storageMappingCapability).
          toString());
	  
	  if( !storageMappingCapability )
	  {
	     unavailabilityMessage = ExceptionMessage.formatMessage("REASON_RANK_MAPPING", storageName);
	     return false;
	  }
	  log.debug(new StringBuffer("isAvailable - portsConfigRank=").append(portsConfigRank).
          toString());

	  // Only a conflict rejects the system. NONE and SOME still pass, and the caller can add the
	  // ports returned by getMissingPorts.
	  if( portsConfigRank == CONFLICTED_PORTS_CONFIGURED )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("STORAGE_NOT_FOUND_4", storageName);
	    return false;		
	  }
	  log.debug(new StringBuffer("isAvailable - topologyRank=").append(topologyRank).
          toString());
	  
	  // Any other host in the same group with no ports rejects the system, even when this host's
	  // own ports are fine.
	  if( topologyRank != TOPOLOGY_RANK_OK )
	  {
	    unavailabilityMessage = ExceptionMessage.formatMessage("STORAGE_NOT_FOUND_6", hostGroupName, storageName);
	    return false;		
	  }
	  log.trace("isAvailable - exit with true");
	  return true;
	}
	
	/**
	 * generates an appropriate message to return to the
	 * up level application to describe why this storage is 
	 * not available
	 * @return a message describing why this storage is not available
	 */
	String getMessage()
	{
		return unavailabilityMessage;
	}

	/**
	 * returns the ranking of this storage system according to the 
	 * parameters provided in the constructor
	 * @return the ranking of this storage system 
	 */
	int getRank()
	{
	   // divide the total rank into higher and lower
	   // parts. If the high rank (the srm one) is 0
	   // not a lot of room is needed for the final rank
	   // number.
	   return (srmRank * SRM_FACTOR) + fabricRank;
	}
	
	/*
	 * get the srm rank.
	 */
	int getSrmRank()
	{
	   return srmRank ;
	}

	/**
	 * returns a pool to be used for this allocation request
	 * @return a pool to be used for this allocation request;
	 * if null is returned a pool will not be used
	 */
	String getCandidatePoolName()
	{
		return candidatePoolName;
	}
	
	/**
	 * returns the SCSI controller that has the necessary wwpn connections
	 * @return the SCSI controller that has the necessary wwpn connections
	 */
	String getAdvisedController()
	{
		return advisedController;
	}
	
	/**
	 * returns the storage system to which this ranking applies
	 * @return the storage system to which this ranking applies
	 */
	String getStorageName()
	{
		return storageName;
	}
	
	/**
	 * returns the status of configured ports
	 * @return the status of configured ports
	 */
	int getPortsConfigRank()
	{
		return portsConfigRank;
	}
	
	/**
	 * returns the ports that are missing and should be 
	 * added to the host config
	 * @return the missing ports
	 */
	public Vector getMissingPorts()
	{
		return missingPorts;
	}
	
	/**
	 * return the name of the host as it appears in the target storage.
	 * @return the host name. null == there is no record of the host!!
	 */
	public String getConfiguredHostName()
	{
	  return configuredHostName;
	}
	
	/**
	 * returns a list of drives to create a pool or mdisk for this allocation
	 * @return a list of drives to create a pool or mdisk for this allocation;
	 * if null is returned drives will not be used
	 */
	Vector getDriveNamesList()
	{
	   return driveNamesList;
	}
	
	/**
	 * Returns true if active (physical) paths from the host to the storage system were found.
	 * @return true if active paths were found, false if none or only configured paths were found
	 */
	boolean getActivePathes()
	{
	   return activePathes;
	}

	//initialize some mandatory fields to default values
	private final void initDefaults()
	{
		hostName = null;
		hostGroupName = null;
		configuredHostName = null;
		// Stays empty until isAvailable returns false.
		unavailabilityMessage = "";
	}
	/** 
	 * Constructor. Fills up all the parameters needed to
	 * rank this storage system
	 * 
	 * @param system the storage system to rank
	 * @param hostGroupName the host group name to which the host belongs on the storage
	 * @param hostName short name of the host to rank
	 * @param ports the ports of the host
	 * @param size size needed for allocation
	 * @param deviceType device type needed for allocation
	 */
	StorageRank(StorageSystem system, String hostGroupName, String hostName, 
		Vector ports, long size, String deviceType)
	{
	   //initialize some mandatory fields to default values
		initDefaults();
		
		// topology rank values
		TOPOLOGY_RANK_OK = 1;
		// The blank finals must be assigned here, before computeTopologyRank reads them.
		TOPOLOGY_RANK_NO_PORTS = 0;
		fabricRank = 0;
		mngConnRank = false;
		
		storageName = system.getName();
		this.hostName = hostName;
		this.hostGroupName = hostGroupName;
		availableControllers = new Vector();
		missingPorts = new Vector();
		activePathes = false;
		
		log.debug(new StringBuffer("ranking ").append(system.getName()).append(" with ").append(hostName).
			toString());
		
		// When the system is not accessible, every rank stays at its default (0 or false).
		// isAvailable then fails on the IP check.
		if(system.isAccessible())
		{
		  isIPAccessible = true;
		  // Find the srm rank.
		   srmRank = 0;
			// find out if there is storage available
			// if there is a pool available on the storage
			// get its name
				
			// get the storage model related mapping capability;
			// 0 is the index of the storage capability that is mapping capability.
			storageMappingCapability = system.getCapability(0);
			
			// A pool is preferred. Candidate drives are searched only when no pool fits, so
			// driveNamesList stays null whenever a pool is found.
			candidatePoolName = system.findCandidatePool(size, deviceType);
			if( candidatePoolName != null )
			{
				log.debug(new StringBuffer("there is pool available for provisioning, name=").
							append(candidatePoolName).toString());
				srmRank += SRM_AVAILABLE_POOL;
			}
			else
			{
				// no pool available, try to find if there is enough
				// unconfigured storage for allocation
				log.debug("there is NO pool available for provisioning.");
   			driveNamesList = system.findCandidateDrives(size, deviceType);
				if( driveNamesList != null )
				{
					log.debug("there is enough unconfigured capacity for provisioning");
					srmRank += SRM_AVAILABLE_UNALLOCATED_SPACE;
				}
			}

			Vector hostPortsList = new Vector();
			Object port = null;
			Iterator i = null;
	
			int hostPortsRank = 0;
	
			// Every element of ports must be an FCPort, otherwise the cast throws
			// ClassCastException.
			for (i = ports.iterator();i.hasNext();)
			{
				port= i.next();
				hostPortsList.add(((FCPort)port).getWwpn());
			}

			Vector accessableControllerList = new Vector();
			SCSIController controller;
				
			// Only controllers reachable over the management network are considered for fabric
			// paths.
			for(i = system.getControllersIterator(); i.hasNext();)
			{
				controller = (SCSIController)i.next();
				String address = system.getConnection().getIpAddressStatus(controller.getIpAddress());
				if ( "Valid".equals(address))
					accessableControllerList.add(controller);
			}
	
			log.debug(new StringBuffer("Number of accessable controllers (ethernet) ").append(accessableControllerList.size()).
						toString());
	
			for (i = accessableControllerList.iterator();i.hasNext();)
			{
				controller = (SCSIController)i.next();
				Vector scsiControllerPorts = controller.getPortsWWPN();
	
				log.debug(new StringBuffer("About to rank ").append(hostName).append(" with SCSI controller ").
					append(controller.getName()).append(" with ").append(scsiControllerPorts.size()).
					append(" ports").toString()); 
				// Physical (active) connectivity comes first. fabricRank sums the path counts over
				// all reachable controllers.
				hostPortsRank = fabricProfileLogic.getPortsPhysConnectivity(FabricManager.getInstance().getFabrics(),
					hostPortsList, scsiControllerPorts);
	
				log.debug(new StringBuffer("Found  ").append(hostPortsRank).append(" pathes from ").append(hostName).
					append("to SCSI controller ").append(controller.getName()).toString());
	
				if (hostPortsRank > 0 )
				{
					activePathes = true;
					availableControllers.add(controller.getName());
					fabricRank = fabricRank + hostPortsRank;
				}
			}
	
			// Saved paths are tried only when no controller showed any physical path, for example
			// when the host is off. Active and configured counts are never mixed.
			if (fabricRank == 0)
			{
				log.debug(" No active pathes were found. Look for saved pathes");
				for (i = accessableControllerList.iterator();i.hasNext();)
				{
					controller = (SCSIController)i.next();
					Vector scsiControllerPorts = controller.getPortsWWPN();
	
					log.debug("Try to rank configured pathes (host maybe off)");
					hostPortsRank = fabricProfileLogic.getPortsConfiguredConnectivity(FabricManager.getInstance().getFabrics(),
						ports, scsiControllerPorts);
	
					log.debug(new StringBuffer("Found  ").append(hostPortsRank).append(" CONFIGURED pathes from ").
							append(hostName).append(" to SCSI controller ").append(controller.getName()).
							toString());
	
					if (hostPortsRank > 0)
					{
						activePathes = false;
						availableControllers.add(controller.getName());
						fabricRank = fabricRank + hostPortsRank;
					}
				}
			}
	
			// The advised controller is the first one with paths, in the controller iteration
			// order. mngConnRank becomes true only when at least one controller had paths.
			if (availableControllers.size() >= 1)
			{
				mngConnRank = true;
				advisedController = (String)availableControllers.elementAt(0);
				log.debug(new StringBuffer("select the first available controller: ").append(advisedController).
						toString());
			}
	
				// if something is already wrong there is no need to continue
				if( srmRank == SRM_NO_AVAILABLE_STORAGE || fabricRank == 0 )
				{
					if( srmRank == SRM_NO_AVAILABLE_STORAGE )
					{
				    	log.debug("no space is available for allocation");
					}
					if( fabricRank == 0 )
					{
				    	log.debug("no fabric connectivity between the host and the storage system");
					}
                    log.debug("will not continue ranking this system");
				    return;
				 }
				 // lets see if there is a host in the storage with the given name
				 Host host = system.getHostByName(hostName);
				 if( host == null )
				 {
					 // no
					 // lets see if we have a host with one of the wwpns provided by user
					 boolean foundHost = false;
					 // The first port whose WWPN maps to a host decides which host is used. The
					 // remaining ports are not looked at.
					 for( i = ports.iterator(); foundHost == false && i.hasNext(); )
					 {
						 FCPort currentPort = (FCPort)i.next();
						 host = system.getHostByWWPN(currentPort.getWwpn());
						 if( host != null )
						 {
							 foundHost = true;
							 log.debug(new StringBuffer("The host: ").append(hostName).append(" is configured as: ").
							 		append(host.getName()).toString());
							 configuredHostName = host.getName();
						 }
					 }
				 }
				 else // host with such name exists
				 {  
				 	configuredHostName = hostName;
				 }
				 if( host != null )
				 {
					// Start from ALL and downgrade as ports turn out missing or conflicting.
					portsConfigRank = ALL_PORTS_CONFIGURED;
				   log.debug(new StringBuffer("The host: ").append(host.getName()).
					   append(" has ").append(host.countPorts()).append(" ports").
						toString());
				   for( int index = 0; index < host.countPorts(); index++ )
				   {
					 log.trace(new StringBuffer("port ").append(index).append(": ").
							append(host.getPortWWPN(index)).toString());
				   }
					// assume all wwpns configured
					// check if there is a wwpn not configured on the host
					boolean portsChecked = false;
					FCPort currentPort = null;
					// The loop stops at the first conflict. Ports found missing before that point
					// remain in missingPorts.
					for( i = ports.iterator(); portsChecked == false && i.hasNext(); )
					{
						currentPort = (FCPort)i.next();
						log.debug(new StringBuffer("Checking port ").append(currentPort.getWwpn()).
								append(" and host ").append(host.getName()).toString());
						if( host.getPort(currentPort.getWwpn()) == null )
						{
							// check if there is an alias for this port
							// if there is, does it belong to this host?
							if( system.getHostPort(currentPort.getWwpn()) != null )
							{ // it belongs to a different host
							  log.warn(new StringBuffer("FCPort ").append(currentPort.getWwpn()).
									append(" is owned by a different host").toString());
								portsConfigRank = CONFLICTED_PORTS_CONFIGURED;
								portsChecked = true;
							}
							else
							{ // nobody has this port. Add it.
							   log.debug(new StringBuffer("new port in storage system: ").
									append(currentPort.getWwpn()).toString());
								missingPorts.add(currentPort);
								portsConfigRank = SOME_PORTS_CONFIGURED;
							}
						}
					}
					// If every given port is missing, the host is treated as unconfigured. With 2
					// ports and 2 missing the rank is NONE, and with 1 missing it is SOME.
					if( portsConfigRank == SOME_PORTS_CONFIGURED &&
						missingPorts.size() == ports.size() )
					{   // this host was not defined!!!
						portsConfigRank = NONE_PORTS_CONFIGURED; 
					}
				 }
				 else
				 { // no host and no port is configured
				   portsConfigRank = NONE_PORTS_CONFIGURED;
				 }
				 
				 // check if this is a valid host taking into consideration the topology
				 topologyRank = computeTopologyRank(system);
				 log.debug(new StringBuffer("StorageRank - candidatePoolName=").append(candidatePoolName).
				 		   append(", advisedController=").append(advisedController).toString());
		}
		else // host is not accessable
		{
		  isIPAccessible = false;
		  log.debug("storage system is not ip accessible, will not continue ranking it");
		}
	}



	/**
	 * computeTopologyRank - will check if there are hosts on the given
	 * storage that belong to the same host group as the host we are mapping
	 * to the storage, which do not have port defined (just host name). 
	 * 
	 * note: If we do not do the following check map different hosts from the same host group
	 * will not work.
	 * 
	 * - Example: Suppose we have host group HG_5 with hosts
	 * 	host_5
	 *    Alias: host_5_wwpn1 ConnType:SCSI Port: 10:00:00:00:C9:17:10:E1
	 *    Alias: host_5_wwpn2 ConnType:SCSI Port: 10:00:00:00:C9:17:10:E2
	 *  		Volume Name: g5vol1 LunNo: 0
	 *   hostnull
	 *    Alias: hostnull_wwpn1 ConnType:SCSI Port: 10:00:00:00:C9:17:11:E1
	 *    Alias: hostnull_wwpn2 ConnType:SCSI Port: 10:00:00:00:C9:17:11:E2
	 * 
	 *  When we try to map the second hostnull we will skip checking to which host group it belongs  
	 * and grab the host from the first available pair wwpn/host;
	 * So:
	 * (1 well correct) We should not present the host_5 as a valid destination for 
	 * mapping since the hostnull is in the same host group and doesn't have ports defined.
	 * 
	 * @param system is the storage system to check on topology 
	 * @return TOPOLOGY_RANK_OK if topology is ok, TOPOLOGY_RANK_NO_PORTS otherwise
	 */
	private final int computeTopologyRank(StorageSystem system)
	{
	   int topologyOK = TOPOLOGY_RANK_OK;
		Iterator hosts = system.getHostsIterator();
		while(hosts.hasNext())
		{
			// we will check if there is any host on this storage system that 
			// belongs to the same host group as the host we try to map programatically
			Host theHost = (Host)hosts.next();
			String hostGroup = theHost.getGroupName();
			String hostShortName = theHost.getName();
	
			// we are looking for hosts in the same group with the current host for which we 
			// must get a storage system list, that do not have ports defined.
			if( hostGroup.equalsIgnoreCase(hostGroupName) &&
				!hostShortName.equalsIgnoreCase(hostName) )
			{
				// A single port-less host in the group is enough, so the search stops at the first
				// one.
				if( theHost.countPorts() == 0 )
				{
					log.debug(new StringBuffer("computeTopologyRank - host ").append(hostShortName).
								append(" in host group ").append(hostGroup).
								append(" has no ports defined for the host; can not create mapping to hosts in this group").
								toString());
					topologyOK = TOPOLOGY_RANK_NO_PORTS;
					break;
				}
			}
		}
		return topologyOK;
	}
}

/*
 * Converts between the profile XML document and the in-memory server, fabric and storage
 * structures. parseProfile reads a stream into a root profile object. buildHostProfile and
 * buildStorageProfile each start a fresh root through initProfile, fill its sections from the
 * systems-management, fabric and SAN storage singletons, and write it out through saveProfile. The
 * factory and root held in fields are shared by every create method, so initProfile must run
 * before any of them. For a host profile, the host index, port vector and derived WWPN list are
 * stored first, because the server, fabric and storage sections all use them to pick the ports,
 * zones and hosts that belong to the host.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTProfile.FabricConfigType;
import com.ibm.rdm.sspt.SSPTProfile.FabricListType;
import com.ibm.rdm.sspt.SSPTProfile.LUNConfigType;
import com.ibm.rdm.sspt.SSPTProfile.LUNListType;
import com.ibm.rdm.sspt.SSPTProfile.PortListType;
import com.ibm.rdm.sspt.SSPTProfile.PortType;
import com.ibm.rdm.sspt.SSPTProfile.SSPTProfile;
import com.ibm.rdm.sspt.SSPTProfile.SSPTProfileFactory;
import com.ibm.rdm.sspt.SSPTProfile.ServerProfileType;
import com.ibm.rdm.sspt.SSPTProfile.StorageConfigType;
import com.ibm.rdm.sspt.SSPTProfile.StorageListType;
import com.ibm.rdm.sspt.SSPTProfile.StorageSettingListType;
import com.ibm.rdm.sspt.SSPTProfile.StorageSettingType;
import com.ibm.rdm.sspt.SSPTProfile.ZoneConfigType;
import com.ibm.rdm.sspt.SSPTProfile.ZoneListType;
import com.ibm.rdm.sspt.common.setting.DeviceSettingListType;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.common.utils.LabelChecker;
import com.ibm.rdm.sspt.fabric.FabricManager;
import com.ibm.rdm.sspt.fabric.fabricProfile.ActiveZoning;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabric;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabrics;
import com.ibm.rdm.sspt.fabric.fabricProfile.NameServer;
import com.ibm.rdm.sspt.fabric.fabricProfile.Zone;
import com.ibm.rdm.sspt.fabric.fabricProfile.Zoning;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.xml.sax.InputSource;

/**
 * This class maps/exchanges data between the SSPT Profile XML and the inner
 * SSPT structures.
 */

public class SSPTProfileMapping 
{

   // constants
   private static final String      PACKAGE_NAME = 
      "com.ibm.rdm.sspt.SSPTProfile";

   // instance fields   
   private String					failureReason;
   /**
    * Logger named after this class, set once by the constructor through initLog.
    */
   private Log 						log;
   /**
    * Factory for the current document; parseProfile and initProfile each replace it, and every
    * create method builds its elements through it.
    */
   private SSPTProfileFactory 		iSSPTProfileFactory;
   /**
    * Root of the profile being built; initProfile replaces it, and saveProfile writes the tree the
    * factory built.
    */
   private SSPTProfile 				iSSPTProfile;
   /**
    * Index passed to SystemsManagement to look up the server's model and serial number.
    */
   private long 					hostIndex;
   /**
    * FC port vector of the host being profiled; may hold null entries, which the readers skip with
    * a warning.
    */
   private Vector 					hostPorts;
   /**
    * WWPN strings of the non-null host ports, in vector order; used to match storage hosts, name
    * server nodes and zone members.
    */
   private Vector 					hostPortsWWPNs;   
   
   /**
    * parse the profile.
    * @param inputStream the stream to parse.
    * @return The root object of the profile, or null if parsing failed.
    */
   public SSPTProfile parseProfile(InputStream inputStream)
   {
      // Uses its own factory with only the package name set, so parsing does not depend on
      // initProfile having run.
      log.trace("parseProfile - enter");
      
      SSPTProfile profile = null;
      this.iSSPTProfileFactory = new SSPTProfileFactory();
      this.iSSPTProfileFactory.setPackageName(PACKAGE_NAME);            
      InputSource source = new InputSource(inputStream);
      try 
      {
         // Any exception from loading is logged and swallowed, so a null return is the only sign
         // that parsing failed.
         profile = 
            (SSPTProfile) iSSPTProfileFactory.loadDocument("SSPTProfile", source);
   
         
      }
      catch (Exception e)
      {
         log.error("SSPTProfileFactory: error" + e);
      } 
      
      log.trace("parseProfile - exit");
      
      return profile;
   }
   

   /**
    * build the profile.
    * @param hostToProfile
    * @param hostIndex
    * @param hostPorts
    * @param outputStream
    * @return error code
    */
   public int buildHostProfile(String hostToProfile, long hostIndex,
      Vector hostPorts, OutputStream outputStream)
   {
      // Returns -6 when hostPorts is null, -18 when a host group or volume name has disallowed
      // characters, otherwise the status from saveProfile (0 on success, -6 on a write failure).
      log.trace("buildProfile - entered, hostName: " + hostToProfile + 
         ", hostIndex: " + hostIndex);
      
      // Stored before any section is built, because createServerProfileType reads it from the
      // field.
      this.hostIndex = hostIndex;
      
      // Checked before anything is stored or created, so a null vector leaves the root and factory
      // from any earlier build untouched.
      if (hostPorts == null)
      {
         log.warn("buildProfile - get null as a host ports vector");
         return -6;
      }
      
      this.hostPorts = hostPorts;
      // The WWPN list must exist before createFabricListType and createStorageListType, which both
      // search it.
      this.hostPortsWWPNs = getPortsWWPNs(hostPorts);

      // create the root profile object
      initProfile("SSPTProfile_" + hostToProfile);

      // The server, fabric and storage sections are built in this order on the same root; the
      // order only matters in that all three depend on the fields set above.
      iSSPTProfile.setServerProfile(createServerProfileType(hostToProfile));
      iSSPTProfile.setFabricList(createFabricListType());
      // Only the storage section can throw; the exception aborts the build before anything is
      // written, and its message is kept for getFailureReason.
      try 
      {
         iSSPTProfile.setStorageList(createStorageListType(hostToProfile));
      }
      catch (IllegalIdentifyersException iie)
      {
         this.failureReason = iie.getMessage();
         return -18;
      }
      
      // The status of the write becomes the method's result, so 0 here means the whole profile
      // reached the stream.
      return saveProfile(outputStream);
   }
      
   /**
    * buildSupportedStorageList
    * 
    * @param outputStream
    * @return
    */
   public int buildStorageProfile(OutputStream outputStream,
      StorageConnection[] scList)
   {
      // Builds a profile that holds only a storage list, one entry per given connection with its
      // setting names; the host fields are not read on this path.
      log.trace("buildSupportedStorageList - enter");
      
      // create the root profile object
      initProfile("SSPTSupportedStorageSystems");
   
      // A null scList fails here with a NullPointerException rather than a status code.
      iSSPTProfile.setStorageList(createStorageListType(scList));

      // Same status convention as the host profile: 0 on success, -6 if writing failed.
      int status = saveProfile(outputStream);
      
      log.trace("buildSupportedStorageList - exit");
      
      return status;
      
   }
   
   /**
    * inits the root object
    */
   private final void initProfile(String profileName)
   {
      // Must run before any create method, since they all call the factory field replaced here.
      log.trace("initialize - enter");
      
      // A new factory per build means elements from an earlier profile never leak into this one.
      iSSPTProfileFactory  = new SSPTProfileFactory();
      iSSPTProfileFactory.setPackageName(PACKAGE_NAME);
      iSSPTProfileFactory.setXSDFileName("SSPTProfile.xsd");
      iSSPTProfileFactory.setNamespaceURI("http://www.ibm.com");
      iSSPTProfileFactory.setEncoding("UTF8");
      iSSPTProfileFactory.setEncodingTag("UTF-8");
      
      // The root is created through the same factory that saveProfile later uses to write the
      // document.
      iSSPTProfile = 
         iSSPTProfileFactory.createRoot("po:SSPTProfile");
            
      iSSPTProfile.setProfileName(profileName);
      // The generation date is set here and an order date again when saving, so the two can differ
      // by the build time.
      iSSPTProfile.setGenerationDate(new Date().toString());
     
      log.debug("initialize - exit");
   }
  
   /**
    * save the profile to the given stream
    * @param outputStream
    * @return
    */
   private final int saveProfile(OutputStream outputStream)
   {
      // set a date information
      iSSPTProfile.setOrderDate(new Date());
      
      // 0 means the document was written; any exception from the factory turns into -6.
      int status = 0;
      
      try 
      {
         log.debug("saveProfile - saving the SSPT profile");
         // save document
         iSSPTProfileFactory.save(outputStream);
      }
      catch (Exception e)
      {
         log.warn("saveProfile - failed to save the profile" + e);
         // The exception text is only logged, so callers see -6 with no detail and
         // getFailureReason is not updated.
         status =  -6;
      }

      return status;
   }
   
   /**
    * create a ServerProfileType object and fill it with relevant data
    * 
    * @return the new server profile object
    */
   private final ServerProfileType createServerProfileType(String hostToProfile)
   {
      // On a failed server lookup the returned element stays empty: no name, model, serial number
      // or ports.
      log.trace("createServerProfileType - enter, serverName: " + hostToProfile);
      
      ServerProfileType serverProfile = iSSPTProfileFactory.createServerProfileType("serverProfile");
      
      Properties returnProperties = new Properties();
      // The lookup uses the hostIndex field, not the host name, so buildHostProfile must set it
      // first.
      SystemsManagement sm = SystemsManagement.getManager();     
      // Any non-zero return is treated as failure; the properties are only read on a zero result.
      if (sm.getServerDetails(hostIndex, returnProperties) != 0)
      {
         log.warn("createServerProfileType - failed to find server details to " +
            "server " + hostToProfile);
      }
      else // really got the properties
      {
         log.debug("createServerProfileType - found server details:");
         // Missing model or serial number properties fall back to the text NONE rather than
         // leaving the element unset.
         String model = returnProperties.getProperty("PROP_MODEL", "NONE");
         String serialNumber = returnProperties.getProperty("PROP_SN", "NONE");
         log.debug("createServerProfileType - name: " + hostToProfile + 
            ", model: " + model +
            ", serialNumber: " + serialNumber);
         // The port list is only attached when the lookup succeeded, so a lookup failure also
         // drops the host's ports from the server section.
         serverProfile.setName(hostToProfile);
         serverProfile.setModel(model);
         serverProfile.setSN(serialNumber);
         
         log.debug("createServerProfileType - creating the ports list");
         // create the ports list
         serverProfile.setPorts(createPortListType("ports", this.hostPorts));   
      }
      
      log.trace("createServerProfileType - exit");
      
      return serverProfile;
   }
   
   /**
    * getPortsWWPNs
    * @param hostPorts
    * @return
    */
   private final Vector getPortsWWPNs(Vector hostPorts)
   {
      // Collects only the WWPN of each port; the other fields are read for the trace line alone.
      log.trace("getPortsWWPNs - entered");
      
      String name, wwnn, wwpn, fabric, type;
      FCPort port;
         
      Vector result = new Vector();
      // Null entries are skipped, so the result can be shorter than the input: ports [A, null, B]
      // give [wwpnA, wwpnB].
      for (int i=0; i<hostPorts.size(); i++)
      {
         port = (FCPort)hostPorts.elementAt(i);
         if (port == null)
         {
            log.warn("getPortsWWPNs - found null in ports vector at index " + i);
         }
         else // not a null object
         {
            name = port.getName();
            type = port.getManuf() + '_' + port.getModel();
            wwnn = port.getWwnn();
            wwpn = port.getWwpn();
            fabric = port.getFabric();
            log.trace("getPortsWWPNs - port number " + i + 
               ", name: " + name + ", type: " + type + 
               ", wwpn: " + wwpn + ", wwnn: " + wwnn + ", fabric: " + fabric);
            // Duplicates are kept, so two ports reporting the same WWPN appear twice in the list.
            result.add(wwpn);            
         }
      }  
      
      log.trace("getPortsWWPNs - exit");
      return result;
   }
   
   /**
    * create a PortListType object and fill it with relevant data
    * 
    * @param typeName
    * @param hostPorts
    * @return port list object
    */
   private final PortListType createPortListType(String typeName, Vector hostPorts)
   {
      // Builds one port element per non-null entry with its name, manufacturer_model type, WWPN
      // and WWNN; the fabric value is only logged.
      log.trace("createPortListType - entered");
      
      String name, wwnn, wwpn, fabric, type;
      FCPort port;
      PortListType portList = iSSPTProfileFactory.createPortListType(typeName);
      // Used both for the server's ports and for a LUN's owner ports, with typeName choosing the
      // element name.
      for (int i=0; i<hostPorts.size(); i++)
      {
         port = (FCPort)hostPorts.elementAt(i);
         if (port == null)
         {
            log.warn("createPortListType - found null in host port vectore at index " + i);
         }
         else // not a null object
         {
            name = port.getName();
            type = port.getManuf() + '_' + port.getModel();
            wwnn = port.getWwnn();
            wwpn = port.getWwpn();
            fabric = port.getFabric();
            log.trace("createPortListType - port number " + i + 
               ", name: " + name + ", type: " + type + 
               ", wwpn: " + wwpn + ", wwnn: " + wwnn + ", fabric: " + fabric);
            // create Port Object
            PortType newPort = iSSPTProfileFactory.createPortType("port");
            newPort.setName(name);
            newPort.setType(type);
            newPort.setWWPN(wwpn);
            newPort.setWWNN(wwnn);
            
            // Each port is stored at the same index it has in the input vector.
            portList.setPort(i, newPort);
         }
      }  
      
      log.trace("createPortListType - exit");
      
      return portList;
   }

   /**
    * @param storage
    * @param hostToProfile
    * @return the host object of the host in the storage system, null is returned
    *    if one is not found.
    */
   private final Host getConfiguredHost(StorageSystem storage, 
         String hostToProfile)
   {
      // look for a host with the same name
      Host result = storage.getHostByName(hostToProfile);
      // A host is first looked up by the profiled name; only when that fails are the host's WWPNs
      // tried one by one.
      if (result == null)
      {
         log.trace("getConfiguredHost - look for host " + hostToProfile + 
            " by port WWPN");
         // look for a host by port WWPN - to be used in case the host
         // is not configured under its name.
         for (Iterator hostPortsIterator = this.hostPortsWWPNs.iterator();
               hostPortsIterator.hasNext();)
         {
            String hostPortWWPN = (String) hostPortsIterator.next();
            // The first WWPN that the storage system knows ends the search, so with several
            // matches the host found follows the order of hostPortsWWPNs.
            if ((result = storage.getHostByWWPN(hostPortWWPN)) != null)
            {
               break;
            }
         }
      }
      
      return result;
   }
   
   /**
    * create a storageListType List Object holding the storage systems
    * relevant to the profiled host
    * 
    * @param hostToProfile - the target host to be used for profiling
    * @return storage list object
    */
   private final StorageListType createStorageListType(
         String hostToProfile)
      throws IllegalIdentifyersException
   {      
      // Walks every system known to SANStorage and keeps those that are inaccessible or have the
      // profiled host configured; a disallowed character in a host group aborts the whole list.
      log.trace("createStorageListType - entered, serverName: " + hostToProfile);
      
      // Advances only when an entry is added, so skipped systems leave no gaps in the list.
      int storageTypeIndex = 0;
      StorageListType result = iSSPTProfileFactory.createStorageListType("storageList");
      
      StorageConfigType oneStorage;
      Iterator storageIt = SANStorage.getInstance().getSystemsIterator();
      StorageSystem currStorage;
      while (storageIt.hasNext())
      {
         oneStorage = null;
         
    	 currStorage = (StorageSystem)storageIt.next();
         
         log.debug("createStorageListType - examining storage system " +
            currStorage.getName());
         
         // Inaccessible systems are always listed, but only with name, type, serial and status,
         // since their hosts and mappings cannot be examined.
         if (!currStorage.isAccessible())
         {
            log.debug("createStorageListType - storage system is not accessible");
            oneStorage = createStorageConfigType(currStorage);
         }
         else // storage systems is accessible
         {
            // look for a configured host
            
            log.debug("createStorageListType - storage system is accessible, " +
               "looking for configured host");
            
            // Accessible systems where the host is found neither by name nor by WWPN are left out
            // of the profile.
            Host currHost = getConfiguredHost(currStorage, hostToProfile);
            if (currHost != null)
            {
               log.debug("createStorageListType - host is configured in storage system");
                     
               // fill the current storage Config Type element with relevant
               // data and insert it to the general storage list
               oneStorage = createStorageConfigType(currStorage);
   
               // host group is the only field to consider
               String currHostGroup = currHost.getGroupName();
               // The group name is checked before anything is set, so a bad label throws and
               // buildHostProfile returns -18 with this message.
               if (LabelChecker.containsDissallowedChars(currHostGroup))
               {
                  String msg = ExceptionMessage.formatMessage("USAGE_SMCLI_LABEL_GROUP", currHostGroup);
                  log.warn("checkUserLabel - " + msg);
                  throw new SSPTProfileMapping.IllegalIdentifyersException(this, msg);
               }
               // The host group is the only host attribute written to the storage entry; the LUN
               // list below carries the mappings.
               oneStorage.setHostGroup(currHost.getGroupName());
                     
               // create the LUN list and insert into the current storage config type
               LUNListType currLUNList = createLunListType(currStorage, currHost);
               oneStorage.setLunList(currLUNList);
            }
         }
         
         // oneStorage is reset at the top of each pass, so a skipped system cannot reuse the
         // previous entry.
         if (oneStorage != null)
         {
            log.debug("createStorageListType - adding storage configuration to the " +
               "host profile");
            // insert the data to the global storage list object
            result.setStorageConfig(storageTypeIndex, oneStorage);
            storageTypeIndex++;
         }
      }  
            
      log.trace("createStorageListType - exit");
      
      return result;
   }
    
   /**
    * create a storageListType List Object for the given storage connections
    * 
    * @param scList - the storage connections
    * @return storage list object
    */
   private final StorageListType createStorageListType(StorageConnection[] scList)
   {
      // Builds one storage entry per connection in array order with name, type and setting names;
      // no serial number or status is set on this path.
      log.trace("createStorageListType - entered");
      
      StorageListType result = this.iSSPTProfileFactory.createStorageListType("storageList");
      
      // An empty array yields an empty storage list that is still written to the document.
      for (int i=0; i<scList.length; i++)
      {
         StorageConnection sc = scList[i];
         StorageConfigType sct = this.iSSPTProfileFactory.createStorageConfigType("StorageConfig");
         
         sct.setStorageName(sc.getStorageName()); // exposed name
         sct.setStorageType(sc.getType());

         StorageSettingListType storageSettingList = createStorageSettingListType(sc);
         sct.setStorageSetting(storageSettingList);
         
         // The entry index equals the array index, so the list order matches scList.
         result.setStorageConfig(i, sct);
      }
      
      log.trace("createStorageListType - exit");
      return result;
   }
    
   /**
    * createLunConfigType
    * 
    * @return
    */
   private final LUNConfigType createLunConfigType(StorageSystem currStorage, 
         LUNMapping currMapping, StorageVolume lunCandidate)
      throws IllegalIdentifyersException
   {
      // Describes one mapped volume: name, WWN, LUN number, size and the ports through which it is
      // reached.
      log.trace("createLunConfigType - entered");
      
      LUNConfigType result = iSSPTProfileFactory.createLUNConfigType("logicalDevice");
         
      // fill the current LogicalDevice element with relevant data
      String lunName = currMapping.getVolumeName();
      // Volume names are checked the same way as host groups; a bad name throws and ends the whole
      // host profile build.
      if (LabelChecker.containsDissallowedChars(lunName))
      {
         String msg = ExceptionMessage.formatMessage("USAGE_SMCLI_LABEL_VOLUME", lunName);
         log.warn("checkUserLabel - " + msg);
         throw new IllegalIdentifyersException(this, msg);
      }
      // The same mapping volume name checked above is the value written out.
      result.setLDName(currMapping.getVolumeName());         
      result.setLDWWN(lunCandidate.getWWN());
      // Every volume written here is marked as not shared.
      result.setIsShared(false);
      // The LUN number is narrowed to a short, so values outside the short range wrap.
      result.setLUN((short)currMapping.getLUN());
      result.setLDSize(Long.toString(lunCandidate.getSize()));
      
      // owner ports, extended with the storage system's ports
      Vector allPorts = lunCandidate.getOwner().getPorts();
      Vector storagePorts = currStorage.getPorts();
      // contains relies on FCPort equality, so two distinct port objects with equal state count as
      // one.
      for (Iterator it = storagePorts.iterator(); it.hasNext();)
      {
         FCPort port = (FCPort)it.next();
         if (!allPorts.contains(port))
         {
             allPorts.add(port);
         }  
      } 
      
      // Null ports in either source are skipped by createPortListType with a warning.
      PortListType plt = createPortListType("ownerPorts", allPorts);
    	  
      result.setOwnerPorts(plt);
      
      log.trace("createLunConfigType - exit");
      
      return result;     
   }

      
   /**
    * createLunListType
    * 
    * @param currStorage
    * @param currHost
    * @return
    */
   private final LUNListType createLunListType(StorageSystem currStorage, 
         Host currHost)
      throws IllegalIdentifyersException
   {
      // Collects the storage system's mappings whose host name matches the configured host, one
      // LUN element per mapping whose volume is found.
      log.trace("createLunListType - entered, " +
         "storage: " + currStorage.getName() +
         ", host: " + currHost.getName());
      
      // Increments only on an added LUN, so mappings that are skipped leave no gaps.
      int lunConfigTypeIndex = 0;
      
      LUNListType result = iSSPTProfileFactory.createLUNListType("lunList");
      
      LUNConfigType oneLUN;
      Iterator mappingIt = currStorage.getMappingsIterator();
      
      LUNMapping currMapping;
      while (mappingIt.hasNext())
      {
         oneLUN = null;
         currMapping = (LUNMapping)mappingIt.next();
         // Matched against the host object's own name, case-insensitively; when the host was found
         // by WWPN this name can differ from the profiled host name.
         if (currMapping.getHostName().equalsIgnoreCase(currHost.getName()))
         {
            // found a mapping of interest ! Create logical drive 
            StorageVolume lunCandidate = currStorage.getStorageVolume(currMapping.getVolumeName());
            // A mapping whose volume is unknown to the storage system is logged and skipped rather
            // than failing the profile.
            if (lunCandidate == null)
            {
               log.warn("createLunListType - could not find volume :" + 
                  currMapping.getVolumeName());
            }
            else // lun candidate is in not null
            {
               // fill the current LUN Cofig Type element with relevant
               // data and insert it to the gobal LUN list
               oneLUN = createLunConfigType(currStorage, currMapping, lunCandidate);
               // createLunConfigType can throw on a bad volume name, which leaves this list
               // unfinished and propagates to buildHostProfile.
               result.setLUN(lunConfigTypeIndex, oneLUN);
               lunConfigTypeIndex++;   
            }                     
         }
      }  
      

      log.trace("createLunListType - exit");
      
      return result;
      
   }
    
   /**
    * createStorageConfigType
    * 
    * @param storSys
    * @return
    */
   private final StorageConfigType createStorageConfigType(StorageSystem storSys)
   {
      log.trace("createStorageConfigType - entered");
      // Fills the descriptive fields shared by accessible and inaccessible systems; host group and
      // LUN list are added by the caller when relevant.
      StorageConfigType result = iSSPTProfileFactory.createStorageConfigType("StorageConfig");

      result.setStorageName(storSys.getName()); // exposed name
      result.setStorageType(storSys.getType());
      // The serial field is built as type, underscore, discovered name: type T with discovered
      // name N gives T_N.
      StringBuffer sn = new StringBuffer();
      sn.append(storSys.getType());
      sn.append('_');
      sn.append(storSys.getDiscoveredName());
      result.setStorageSN(sn.toString());
      result.setStorageStatus(storSys.getStatus());
      
      return result;
         
   }
  
   /**
    * creates the configuration for a SSPT device setting
    * @param storageConnection
    * @return
    */
   private final StorageSettingListType createStorageSettingListType(
      StorageConnection storageConnection)
   {
      // Lists the names of the settings defined for the connection's storage type, taking the
      // definitions from SSPTSettingManager.
      log.trace("createStorageSettingListType - entered");
      log.debug("createStorageSettingListType - connection name: " +
         storageConnection.getStorageName() +
         ", type: " + storageConnection.getType());
      
      // prepare the setting list
      StorageSettingListType result = 
         this.iSSPTProfileFactory.createStorageSettingListType("storageSetting");
      
      // get the settings definition
      DeviceSettingListType deviceSettingList = 
         SSPTSettingManager.getManager().
            getStorageDeviceSettingList(storageConnection.getType());

      // An unknown storage type returns an empty setting list instead of failing the profile.
      if (deviceSettingList == null)
      {
         log.warn("createStorageSettingListType - SSPTSettingManager.getManager().getStorageDeviceSettingList returned null");
         log.trace("createStorageSettingListType - returning empty list");
         return result;
      }
      
      // Settings keep the index they have in the definition list.
      int numOfSettings = deviceSettingList.getDeviceSettingCount();
      log.debug("createStorageSettingListType - there are " + 
         numOfSettings + " device settings");
      for (int i=0; i<numOfSettings; i++)
      {
         String settingName = deviceSettingList.getDeviceSetting(i).getDeviceSettingName();
         
         log.debug("createStorageSettingListType - setting number " + i + 
            ", name: " + settingName);

         // create the setting type; only the name is set
         StorageSettingType st = 
           this.iSSPTProfileFactory.createStorageSettingType("setting");
         
         // Only the name is set on each setting; no value is filled in.
         st.setName(settingName);
         
         // add the setting to the list
         result.setStorageSettings(i, st);
      }
      
      log.trace("createStorageSettingListType - exit");
      return result;
   }

   /**
    * createFabricListType
    * @return the xml fabricListType for the scanned fabrics
    */
   private final FabricListType createFabricListType() 
   {
	   // Creates the empty list element and lets initFabricListType fill it from the scanned
	   // fabrics.
	   FabricListType fabricList = 
		   this.iSSPTProfileFactory.createFabricListType("fabricList");
	   
	   return initFabricListType(fabricList);
   }
   
   /**
    * For each scanned fabric, records the host's ports found in its name server and in its active
    * zones; a fabric is written only if at least one host WWPN appears there, and its entry is
    * created lazily on the first match.
    */
   private final FabricListType initFabricListType(FabricListType result)
   {
	   log.trace("initFabricListType - enter");
	   
	   // A null fabric set leaves the list empty, but the list itself is still attached to the
	   // profile.
	   Fabrics fabrics = FabricManager.getInstance().getFabrics();
	   
	   if (fabrics == null)
	   {
		   log.warn("initFabricListType - no fabrics found in the system");
	   }
	   else // there are scanned fabrics
	   {
		   int numOfFabrics = fabrics.getFabricCount();
		      
		   log.debug("initFabricListType - there are " + 
			         numOfFabrics + " scanned switches in the system");
		   
		  
		   FabricConfigType curr_fab_config = null;
		   ZoneConfigType  curr_zone_config= null;
		   ZoneListType  curr_zone_list = null;
		   PortListType	 curr_zone_members = null;
		   PortListType  curr_name_server = null;
		   // Counts fabric entries across all fabrics, so kept fabrics are numbered densely 0, 1,
		   // 2 regardless of which fabrics were skipped.
		   int curr_fab_number = 0;
		   int curr_zone_number = 0;
		   int curr_port_number = 0;
		   for (int i=0; i<numOfFabrics; i++) 
		   {
		      log.debug("initFabricListType - examining fabric at index " + i);
	
		      Fabric curr_fab = fabrics.getFabric(i);
		      
		      // reset current fabric configuration and uplevel data
		      curr_fab_config = null;
		      // Per-fabric state is cleared here so the name server, zone list and numbering of
		      // one fabric never carry into the next.
		      curr_zone_list = null;
		      curr_name_server = null;
		      curr_zone_number = 0;
		      curr_port_number = 0;
		      
		      Zoning zoning = curr_fab.getZoning();
		      NameServer nameServer = curr_fab.getNameServer();

		      //iterate nameserver
		      if (nameServer != null)
		      {
		    	  log.debug("initFabricListType - name server is found in fabric profile");
		    	  // The port index lives only inside this loop and advances only on a match, so
		    	  // name server ports are stored densely.
		    	  for (int curr_port_index = 0, fab_node_index = 0; 
		    	  	fab_node_index < nameServer.getNodeCount(); fab_node_index++) 
		    	  {
		    		 String curr_member_port = nameServer.getNode(fab_node_index).getPortWwn();
		    		 // Only nodes whose port WWN is one of the host's WWPNs are recorded; other
		    		 // nodes in the name server are ignored.
		    		 if (this.hostPortsWWPNs.contains(curr_member_port)) 
		    		 {
		    			 log.trace("Found host port "+ curr_member_port +" in fabric nameserver");      	   
		    			 // lazy creation of fabric config subtree
			    		 if (curr_fab_config == null)
			    		 {
				    		   log.trace("createFabricConfigType: fabric Name:" + curr_fab.getAttributeValue("FabricName")); 
				    		   // The fabric entry is created on the first host port found, by
				    		   // whichever of the name server or zoning passes reaches it first;
				    		   // the fabric type is written as the fixed text fabricType.
				    		   curr_fab_config = iSSPTProfileFactory.createFabricConfigType("fabricConfig");
				    		   curr_fab_config.setFabricName(curr_fab.getAttributeValue("FabricName"));
				    		   curr_fab_config.setFabricType("fabricType");
				    		   result.setFabricConfig(curr_fab_number++,curr_fab_config);
			    		 }	
			    		 // The name server list is created once per fabric and then reused for
			    		 // every further matching node.
			    		 if (curr_name_server == null)
				    	 {
				    	         log.trace("createNameServer: fabric Name:" + curr_fab.getAttributeValue("FabricName")); 
				    	  	     curr_name_server = iSSPTProfileFactory.createPortListType("nameServer");
				    	  	     curr_fab_config.setNameServer(curr_name_server);
				    	  	     
				    	  	 }
				    	     log.trace("createPort to name server index: " + curr_port_index);
				    	     PortType curr_nameserver_port_obj =iSSPTProfileFactory.createPortType("port");
				    	     curr_nameserver_port_obj.setWWPN(curr_member_port);
				    	     curr_name_server.setPort(curr_port_index++,curr_nameserver_port_obj);
		    	  	  }
		    	  }
		      }
		      
		      // Without zoning or an active zoning only the name server matches, if any, are
		      // written for this fabric.
		      if (zoning == null)
		      {
		    	  log.debug("initFabricListType - no zoning for this fabric, continue to the next fabric");
		      }
		      else
		      {
		    	  ActiveZoning active_zonng = zoning.getActiveZoning(); 
			      if (active_zonng == null)
			      {
			    	  log.debug("initFabricListType - no active zoning for this fabric, continue to the next fabric");
			      }
			      else // got active zoning
			      {
			    	  // Zones are read from the active zoning only; defined but inactive zones are
			    	  // not examined.
			    	  for (int curr_zone_index = 0; curr_zone_index < active_zonng.getZoneCount(); 
			    	  	curr_zone_index++) 
			    	  {
			    	  	   Zone curr_zone = active_zonng.getZone(curr_zone_index);
			    	  	   
			    	  	   // reset current zone config data settings
			    	  	   curr_zone_config = null;
			    	  	   // Per-zone state is reset so each zone starts its own member list at
			    	  	   // index 0.
			    	  	   curr_zone_members = null;
			    	  	   curr_port_number = 0;
			    	  	   
			    	  	   for (int curr_member_index = 0; curr_member_index < curr_zone.getZoneMemberCount(); curr_member_index++) 
				    	  	{
			    	    		   String curr_member_port = curr_zone.getZoneMember(curr_member_index);
				    	    		 
				    	    	   // Only members that are host WWPNs are written, and a zone is
				    	    	   // created on its first such member: members [h1, s1, h2] with
				    	    	   // h1 and h2 host WWPNs give one zone holding h1 at 0 and h2 at
				    	    	   // 1.
				    	    	   if (this.hostPortsWWPNs.contains(curr_member_port)) 
				    	    	   {
				    	    	   log.trace("Found host port "+ curr_member_port +" in zone: "+ curr_zone.getName()); 
				    	      	   
					    	  	   // lazy creation of fabric config subtree
						    	   if (curr_fab_config == null)
						    	   {
							      	   log.trace("createFabricConfigType: fabric Name:" + curr_fab.getAttributeValue("FabricName")); 
							      	   curr_fab_config = iSSPTProfileFactory.createFabricConfigType("fabricConfig");
						    		   curr_fab_config.setFabricName(curr_fab.getAttributeValue("FabricName"));
						    		   curr_fab_config.setFabricType("fabricType");
						    		   result.setFabricConfig(curr_fab_number++,curr_fab_config);
						    	   }
			
						    	   // lazy creation of zone list for current fabric config 
						    	   if (curr_zone_list == null)
						    	   {
						    		   log.trace("createZoneListType");
							    	   curr_zone_list = iSSPTProfileFactory.createZoneListType("zoneList");
							    	   curr_fab_config.setZoneList(curr_zone_list);
						    	   }
						    	    		 
				    	    		 // create a new zone list item, and set it to be current
				    	  	  		 if (curr_zone_config == null)
				    	  	  		 {
				    	  	  		 	 log.trace("createZoneType: " + curr_zone.getName() + 
				    	  	  		       " number: " + curr_zone_number);
				    	    		 	 curr_zone_config = iSSPTProfileFactory.createZoneConfigType("zone");
				    	    	 	 	 curr_zone_config.setZoneName(curr_zone.getName());
						    	    	 
							    	 // A zone with no type gets the type 0.
							    	 if (curr_zone.getType() == null)
							    	 {
							    		// type is not set - using default "0" tag
							    		curr_zone_config.setZoneType("0");
							    	 }
							    	 else
							    	 {
				    	    			curr_zone_config.setZoneType(curr_zone.getType());
							    	 }
							    	 // Zones are numbered per fabric and only zones with a host
							    	 // member are added, so the zone list stays dense.
							    	 curr_zone_list.setZone(curr_zone_number++,curr_zone_config);
							    	
							    	 // lazy creation of fabric config items
							    	 curr_zone_members = iSSPTProfileFactory.createPortListType("zoneMembers");
				    	    		 // The member list is attached when the zone is created, so
				    	    		 // later host members of the same zone go into the same list.
				    	    		 curr_zone_config.setZoneMembers(curr_zone_members);
				    	    	 	} 
				    	    		 
							    	log.trace("createPort index: " + curr_port_number);
							    	PortType curr_zone_payer_obj =iSSPTProfileFactory.createPortType("port");
							    	curr_zone_payer_obj.setWWPN(curr_member_port);
							      
							    	// The member index is reset for each zone, keeping each zone's
							    	// member list dense from 0.
							    	curr_zone_members.setPort(curr_port_number++,curr_zone_payer_obj);
				    	    	}
				    	   }
			    	  	}
			      }
		    	  
		      }
		   }
	   }

	   return result;
   }
   
   /**
    * @return the reason for failure, the caller must have failure code
    *    other than success as a primary input for calling this method.
    */
   public String getFailureReason()
   {
      // Only set when buildHostProfile returns -18 and not cleared by later calls, so it is
      // meaningful only right after that status.
      return this.failureReason;
   }
   
   /**
    * Caches the class used to name the logger; filled by initLog on first use.
    */
   static Class logMappingClass;

   /**
    * Loads a class by name and, unless keepArrayClass is true, returns its component type, which
    * is null for a non-array class.
    */
   static Class loadClass(String className, boolean keepArrayClass)
   {
      try
      {
         Class localClass = Class.forName(className);
         if (!keepArrayClass)
            return localClass.getComponentType();
     
         return localClass;
      }
      catch (ClassNotFoundException localClassNotFoundException)
      {
         // A missing class is rethrown as an error, so callers never see a checked exception.
         throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
      }
      
   }
   
   /**
    * Names the logger after this class, which it reaches by loading the array class of
    * SSPTProfileMapping and taking its component type.
    */
   private final void initLog()
   {
      Class logClass = logMappingClass;
      // Loaded once and kept in the static field; later instances reuse the cached class.
      if (logClass == null)
      {
         logClass = loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTProfileMapping;", false);
         logMappingClass = logClass;
      }
      this.log = 
         SSPTLogFactory.getLog(logClass.getName());
   }

   /**
    * The constructor.
    * initializes the logger
    * 
    */ 
   public SSPTProfileMapping()
   {
      // The logger must exist before any other method runs, since every method logs on entry.
      initLog();
   }
   
   /**
    * Thrown when a host group or volume name has disallowed characters; its message ends up in
    * failureReason.
    */
   private static class IllegalIdentifyersException extends Exception
   {
	   Throwable cause;
	   /**
	    * Keeps the mapping instance that raised the exception.
	    */
	   final SSPTProfileMapping owner;
	   
	   public IllegalIdentifyersException(SSPTProfileMapping owner, String message)
	   {
		  super(message);
		  this.owner = owner;
	   }

   }
   
}

/*
 * Provisions a LUN for a host through SSPTServer.deployLUN. validateArguments checks the mandatory
 * -host and -size options and reads the optional device prefix, host group, RAID setting, boot and
 * shared flags and a slash-separated storage list. It then parses the size as a long.
 * callSSPTMethod passes all these fields on, with two fresh buffers for deployLUN to fill. The
 * constructors create the controller Vector before anything appends to it, and validation must
 * precede the call because the fields start empty.
 */
package com.ibm.rdm.sspt.interfaces.CLI;

import com.ibm.rdm.sspt.logic.SSPTServer;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * provision a logical storage device for given host, and with given size<br>
 * usage: sspt DeployLun<br>
 * {-host hostId} {-size size}<br>
 * {-dev dev}<br>
 * {-setting settings}<br>
 * {-storage controller1/controller2}<br>
 * {-hostgroup groupname}<br>
 * {-boot true/false}<br>
 * {-shared true/false}<br>
 * 
 * @return void
 * 
 */
class DeployLun extends SSPTcliMethod
{
   // parameter that can be passed to this method

   private String dev;
   private String host;
   /**
    * Parsed with Long.parseLong and given no range check, so zero or a negative value is accepted
    * here.
    */
   private long deviceSize;
   private boolean isDeviceBootable;
   private boolean isSharedLUN;
   private String deviceSetting;
   private String hostgroup;
   /**
    * Created once per instance by the constructors; validateArguments only appends to it and never
    * clears it, and it stays empty when -storage is absent.
    */
   private Vector StorageControllersList;

   private final void init()
   {
      description = "provision a logical storage device (LUN) to the specified host";
      usage = "DeployLun -host <hostName> -size <deviceSize>\n\t\t [-dev <devicePrefix>] [-hostGroup <hostGroupName>]\n\t\t [-setting <deviceSettings>] [-storage <storageName>]\n\t\t [-boot <true|false>] [-shared <true|false>]";
   }

   void callSSPTMethod(ByteArrayOutputStream is) throws Exception
   {
      log.trace("call SSPT Method -- enter");
      SSPTServer sspt = SSPTServer.getInstance();
      // Both buffers are given only to deployLUN, and nothing here reads or logs them after the
      // call.
      StringBuffer storageMsgInfo = new StringBuffer();
      StringBuffer storageRetInfo = new StringBuffer();
      log.debug(new StringBuffer("Call sspt.deployLUN(").append(dev).append(',').append(deviceSize)
               .append(',').append(deviceSetting).append(',').append(isDeviceBootable)
               .append(',').append(StorageControllersList).append(',')
               .append(hostgroup).append(',').append(host).append(',').append(isSharedLUN).append(')').toString());
      sspt.deployLUN(dev, deviceSize, deviceSetting, isDeviceBootable, StorageControllersList,
            hostgroup, host, isSharedLUN, storageMsgInfo, storageRetInfo);
      log.trace("call SSPT Method -- exit sucessfully");
   }

   void validateArguments() throws IllegalUsageException
   {
      log.trace("validateArguments -- enter");
      // Any two entries pass this count; the null checks below enforce which two.
      if (arguments.size() < 2)
      {
         throw new IllegalUsageException("Method should receive 2 mandatory parameters: -host and -size");
      }

      String dev_size = arguments.getProperty("-size");
      host = arguments.getProperty("-host");
      if (dev_size == null)
      {
         throw new IllegalUsageException("Mandatory parameter -size was not specified");
      }
      if (host == null)
      {
         throw new IllegalUsageException("Mandatory parameter -host was not specified");
      }

      // Get the optional arguments, null when not given
      dev = arguments.getProperty("-dev");
      hostgroup = arguments.getProperty("-hostgroup");
      deviceSetting = arguments.getProperty("-setting");

      // A missing setting passes through as null; otherwise only the exact, case-sensitive strings
      // RAID0, RAID1, RAID3 and RAID5 pass, so "raid5" is rejected.
      if ((deviceSetting != null) &&
            (deviceSetting.compareTo("RAID0") != 0) &&
            (deviceSetting.compareTo("RAID1") != 0) &&
            (deviceSetting.compareTo("RAID3") != 0) &&
            (deviceSetting.compareTo("RAID5") != 0))
      {
         throw new IllegalUsageException("Device settings must be RAID0, RAID1 or RAID5");
      }

      isDeviceBootable = getBooleanArgumentValue("-boot");
      isSharedLUN = getBooleanArgumentValue("-shared");

      String storageList = arguments.getProperty("-storage");
      if (storageList != null)
      {
         // A value such as "ctrlA/ctrlB" adds two entries in that order; empty segments are
         // skipped.
         StringTokenizer toke = new StringTokenizer(storageList, "/");
         while (toke.hasMoreTokens())
            StorageControllersList.add(toke.nextToken());
      }

      // check the deviceSize is valid
      try
      {
         // "1024" gives 1024, while "1G" or "" throw NumberFormatException, which is turned into
         // IllegalUsageException. The option was already checked non-null above.
         deviceSize = Long.parseLong(arguments.getProperty("-size"));
      } catch (NumberFormatException e)
      {
         log.debug(new StringBuffer("DeployLun: validateArguments exception: ").append(e).toString());
         throw new IllegalUsageException("Device size specified is illegal");
      }

      log.trace("validateArguments -- exit");
   }
   private final void initStorageControllersList()
   {
      StorageControllersList = new Vector();
   }

   DeployLun()
   {
      super();
      // The Vector must exist before validateArguments appends to it.
      initStorageControllersList();
      init();
   }
   DeployLun(Writer p_logWriter)
   {
      super(p_logWriter);
      initStorageControllersList();
      init();
   }


}

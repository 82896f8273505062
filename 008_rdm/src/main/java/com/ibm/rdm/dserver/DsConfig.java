/*
 * Reads the D-Server configuration into typed fields and hands them out through getters. The
 * constructor does all the work in one fixed order: it opens the settings through
 * DsLocalizedResources, then reads, defaults and validates each setting through the three
 * readFromFile helpers and DsConfigUtils. For LogFile, MasterDServer, Hostname and DocumentRoot,
 * an empty main key falls back to a required "_alt" key. The value found there is copied under the
 * main name in prop, and the whole file is rewritten once, after DocumentRoot is checked. The
 * static initializeConfig methods build the shared instance in config only once.
 */
package com.ibm.rdm.dserver;

import com.ibm.rdm.dserver.exception.ConfigFileException;
import com.ibm.rdm.dserver.exception.ConfigFileWarning;
import com.ibm.rdm.template.base.RDMConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * DsConfig: the main class to read and parse ConfigFile of DServer.
 * 
 */
public class DsConfig implements Serializable
{
   //Magic numbers
   private static final int FAILED_TO_GET_INT = -1;
   private static final String FAILED_TO_GET_STRING = null;
   private static final boolean FAILED_TO_GET_BOOLEAN = false;
   static final long serialVersionUID = -6734492634069118424L;

   /**
    * Set only by initializeConfig, which keeps the first instance: a later call with another file
    * name changes nothing.
    */
   public static DsConfig config = null; //singleton
   
   /**
    * Source of every setting; the three read helpers and the main-key checks in the constructor
    * all look values up here rather than in prop.
    */
   protected DsLocalizedResources dsConfig;
   protected FileInputStream fin;
   protected FileOutputStream fout;
   
   protected String documentRoot; //directory path without a trailing backslash
   protected File logfile; //logfile for log4j

   protected boolean traceFlag; //Trace
   protected boolean debugFlag; //Debug
   protected boolean localDhcpServerFlag; //LocalDhcpServer
   protected boolean disableMtftpServerFlag; //DisableMtftpServer
   protected boolean disablePxeServerFlag; //DisablePxeServer
   protected boolean disableHttpServerFlag; //DisableHttpServer
   protected boolean disableRdsAuthenticationFlag; //DisableRdsAuthentication
   protected boolean disableMdsIpcServerFlag; //DisableMdsIpcServer
   protected boolean disableRdAgentSupportFlag; //DisableRdAgentSupport
   protected boolean enableMCastFlag; //MCast
   /**
    * Transient fields are not serialized, so a deserialized copy holds null, 0 or false here, e.g.
    * rdmServerTimeoutSetting becomes 0 instead of 60000.
    */
   protected transient String virtualRdAgentIpAddressFlag; //VirtualRdAgentIpAddress
   protected transient String virtualRdAgentIpAddress;     //IP address
   protected boolean unittestFlag; //Unittest
   protected boolean performanceFlag; //PerformanceMeasure
   protected int queueSize; //QueueSize
   /**
    * Never read from the file; the constructor fills it from RDMConstants.
    */
   protected String verFlag; //version of this codebase
   protected transient String buildFlag; //Build
   protected boolean masterDs; //MasterDServer
   protected String mdsIpAddress; //MasterDServerIpAddress
   protected String mdsHttpPort; //MasterDServerHttpPort
   protected int httpPort; //HttpPort

   protected String hostname; //Hostname
   protected String ipAddress; //IpAddress
   protected String mcastStartAddress; //MCastStartAddress
   protected int mcastPoolSize; //MCastPoolSize
   protected int mcastPort; //MCastPort
   protected int mtftpServerStartPort; //MtftpServerStartPort
   protected int mtftpServerPortRange; //MtftpServerPortRange
   protected int mtftpGetBlockSize; //MtftpGetBlockSize
   protected int mtftpPutBlockSize; //MtftpPutBlockSize
   protected String configFile;
   /**
    * Non-null only between the first "_alt" fallback and the rewrite in the constructor; its being
    * non-null is what triggers that rewrite.
    */
   protected Properties prop; 
   protected boolean runOnWinOs;
   
   /**
    * Milliseconds, derived from the RDMServerTimeoutInMinute setting.
    */
   protected transient long rdmServerTimeoutSetting;
   protected transient String clientTimeoutDefaultErrorHandlingAction;
   protected transient boolean skipValidation;
   
   protected transient boolean leaveCloneImageFlag; //LeaveCloneImage
   
   /** Return value:  configuration setting as integer, -1 if failed to get the value **/
   protected int readIntegerFromFile(String attribute, boolean required) throws ConfigFileException {
      // A missing or empty value gives -1 when optional and an exception when required. The raw
      // value is parsed untrimmed, so " 80" or "80x" raises ConfigFileException.
      int n = FAILED_TO_GET_INT;
      String str = dsConfig.getResourceString(attribute);
      if (str != null && str.length() != 0) {
         try {
            n = Integer.parseInt(dsConfig.getResourceString(attribute));
         } catch (NumberFormatException e) {
            DsLog.logger.error(e);
            throw new ConfigFileException("Invalid integer setting.");
         }
      } else if (required) {
         throw new ConfigFileException("Required attribute not found: "+attribute);
      }
      return n;
   }

   /** Return value:  configuration setting as string, null if failed to get the value **/
   protected String readStringFromFile(String attribute, boolean required) throws ConfigFileException {
      // Null and empty are treated alike. A value of only spaces is not empty before trimming, so
      // it comes back as "" rather than null.
      String s = dsConfig.getResourceString(attribute);
      if (s == null || s.length() == 0) {
         if (required) {
            throw new ConfigFileException("Required attribute not found: "+attribute);
         }
         s = FAILED_TO_GET_STRING;
      } else {
         s = s.trim();
      }
      return s;
   }

   /** return value: return true based on a list of string comparison  **/
   protected boolean readBooleanFromFile(String attribute, boolean required) throws ConfigFileException {
      // Only "yes", "true" or "on", in any case and after trimming, give true; anything else, such
      // as "1" or "enabled", gives false. A missing optional key also gives false, so absent and
      // false cannot be told apart.
      String s = dsConfig.getResourceString(attribute);
      boolean b = FAILED_TO_GET_BOOLEAN;
      if (s == null || s.length() == 0) {
         if (required) {
            throw new ConfigFileException("Required attribute not found: "+attribute);
         }
      } else {
         s = s.trim();
         if (("yes".compareToIgnoreCase(s)==0) || ("true".compareToIgnoreCase(s)==0) || ("on".compareToIgnoreCase(s)==0)) {
            b = true;
         } else {
            b = false;
         }
      }
      return b;
   }

   // Getter methods
   
   public String getDocumentRoot() {
      return documentRoot;
   }

   public File getLogfile() {
      return logfile;
   }

   public int getHttpPort() {
      return httpPort;
   }

   public boolean isMasterDS() {
      return masterDs;
   }

   
   /**
    * Initializes the singleton configuration. Set skipValidation to true to skip
    * the local DHCP server validation.
    * 
    * @param skipValidation
    * @throws ConfigFileException
    */
   public static void initializeConfig(String configFileName, boolean skipValidation) throws ConfigFileException {
      // Does nothing when config is already set, so skipValidation only takes effect on the first
      // successful call.
      if (config == null)
         config = new DsConfig(configFileName, skipValidation);
   }
   
   /**
    * Initializes the singleton configuration with validation enabled.
    * 
    */
   public static void initializeConfig(String configFileName) throws ConfigFileException {
      if (config == null)
         config = new DsConfig(configFileName, false);
   }
   
   public boolean getDebugFlag() {
      return debugFlag;
   }

   public boolean getUnittestFlag() {
      return unittestFlag;
   }
   
   public String getMdsIpAddress() {
      return mdsIpAddress;
   }

   public String getMdsHttpPort() {
      return mdsHttpPort;
   }

   public String getHostname() {
      return hostname;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public boolean getPerformanceFlag() {
      return performanceFlag;
   }

   public int getQueueSize() {
      return queueSize;
   }

   public String getConfigFile() {
      return configFile;
   }

   public String getMcastStartAddress() {
      return mcastStartAddress;
   }

   
   public int getMcastPoolSize() {
      return mcastPoolSize;
   }

   public int getMcastPort() {
      return mcastPort;
   }

   public String getVerFlag() {
      return verFlag;
   }

   public boolean getTraceFlag() {
      return traceFlag;
   }
   
   public String getBuildFlag() {
      return buildFlag;
   }
   
   public Properties loadProperties() throws FileNotFoundException, IOException{
      // Reads the file named by the configFile field, so it only has a file to open after the
      // constructor has set that field.
      FileInputStream fis = new FileInputStream(configFile);
      Properties props = new Properties();
      props.load(fis);
      fis.close();
      fis = null;
      return props;
   }
   
   /**
    * Loads the raw file into prop, unless an earlier _alt key has, so that a value found under an
    * _alt key can be stored under its main name.
    */
   private void loadPropertiesForAltKey(String configFileName) throws ConfigFileException {
      try{
        // Loading only when prop is null keeps every "_alt" copy in one Properties object, so all
        // of them go out in the single rewrite.
        if (prop == null) prop = this.loadProperties(configFileName);
      }catch (IOException e){
        throw new ConfigFileException("Unable to read D-Server configuration file.");
      }
   }
   
   public Properties loadProperties(String configFile) throws FileNotFoundException, IOException{
      Properties props = null;
      // A null name gives a null result without touching the file system.
      if (configFile != null) {
         FileInputStream fis = new FileInputStream(configFile);
         props = new Properties();
         props.load(fis);
         fis.close();
         fis = null;
      }
      return props;
   }
   
   public boolean isRunOnWinOs() {
      return runOnWinOs;
   }
   
   public boolean isMtftpServerEnabled() {
      return !disableMtftpServerFlag;
   }
   
   public boolean isPxeServerEnabled() {
      return !disablePxeServerFlag;
   }
   
   public boolean isLocalDhcpServerOn() {
      return localDhcpServerFlag;
   }
   
   public boolean isHttpServerEnabled() {
      return !disableHttpServerFlag;
   }
   
   public boolean isMdsIpcServerEnabled() {
      return !disableMdsIpcServerFlag;
   }
   
   public boolean isRdAgentSupportEnabled() {
      return !disableRdAgentSupportFlag;
   }
   public boolean isRdsAuthenticationDisabled() {
      return disableRdsAuthenticationFlag;
   }
   
   public int getMtftpServerPortRange() {
      return mtftpServerPortRange;
   }
   
   public int getMtftpServerStartPort() {
      return mtftpServerStartPort;
   }

   public void setMtftpServerPortRange(int mtftpServerPortRange) {
      this.mtftpServerPortRange = mtftpServerPortRange;
   }

   public void setMtftpServerStartPort(int mtftpServerStartPort) {
      this.mtftpServerStartPort = mtftpServerStartPort;
   }

   public boolean runStress() {
      // True exactly when VirtualRdAgentIpAddress was present and non-empty; that key is read last
      // in the constructor.
      return (virtualRdAgentIpAddress != null ? true : false);
   }
   
   public String getVirtualRdAgentIpAddress() {
      return virtualRdAgentIpAddress;      
   }

   /**
    * Maps the configured client timeout action to the command sent to the agent.
    * An unknown setting is logged as an error and null is returned.
    */
   public String getClientTimeoutDefaultErrorHandlingAction() {
      String action = null;
      // Matching ignores case and the stored value was already trimmed by readStringFromFile, so "
      // Reboot " maps to "!REBOOT".
      if (clientTimeoutDefaultErrorHandlingAction.compareToIgnoreCase("reboot") == 0) {
         action = "!REBOOT";
      } else if (clientTimeoutDefaultErrorHandlingAction.compareToIgnoreCase("shutdown") == 0) {
         action = "!SHUTDOWN";
      } else if (clientTimeoutDefaultErrorHandlingAction.compareToIgnoreCase("bootlocal") == 0) {
         action = "BOOTTYPE !BOOTLOCAL";
      } else {
         DsLog.logger.error("Invalid ClientTimeoutDefaultErrorHandlingAction setting in D-Server configuration file."
                            + "  D-Server is shutting down now.");
      }
      return action;
      
   }
   
   /**
    * The unit is milliseconds.  The input from config file is in minutes.
    */
   public long getRdmServerTimeoutSetting() {
      // Example: RDMServerTimeoutInMinute=5 gives 5 * 60000 = 300000; a missing key leaves 60000.
      return rdmServerTimeoutSetting;
   }
   
   public boolean isClientTimeoutDefaultErrorHandlingSet() {
      boolean isSet = false;
      // True only when the optional ClientTimeoutDefaultErrorHandlingAction key was present and
      // non-empty.
      if (clientTimeoutDefaultErrorHandlingAction !=  null) {
         isSet = true;
      }
      return isSet;
   }

   /**
    * Returns the action as read from the config file.
    */
   public String getRawClientTimeoutDefaultErrorHandlingAction() {
      return clientTimeoutDefaultErrorHandlingAction;
   }
   
   public boolean isEnableMCast() {
      return enableMCastFlag;
   }
   
   public int getMtftpGetBlockSize() {
      return mtftpGetBlockSize;
   }

   public int getMtftpPutBlockSize() {
      return mtftpPutBlockSize;
   }

   public boolean isLeaveCloneImage() {
      return leaveCloneImageFlag;
   }
   
   /**
    * Baseline values. The constructor overwrites most of them; MCast is a required key, so the
    * true here survives only in the no-argument constructor.
    */
   private final void initDefaults() {
      fin = null;
      fout = null;
      localDhcpServerFlag = false;
      disableMtftpServerFlag = false;
      disablePxeServerFlag = false;
      disableHttpServerFlag = false;
      disableRdsAuthenticationFlag = false;
      disableMdsIpcServerFlag = false;
      disableRdAgentSupportFlag = false;
      enableMCastFlag = true; //MCast
      virtualRdAgentIpAddressFlag = "VirtualRdAgentIpAddress"; //VirtualRdAgentIpAddress
      configFile = null;
      rdmServerTimeoutSetting = 60000L; //60 seconds
      clientTimeoutDefaultErrorHandlingAction = null;
      skipValidation = false;
      leaveCloneImageFlag = false;
   }
   
   /**
    * Builds an instance with defaults only; no file is read, so fields such as documentRoot,
    * hostname and logfile stay null.
    */
   protected DsConfig() {
      initDefaults();
   }

   /**
    * The order matters. LogFile and MasterDServer come first, because the log is rotated early and
    * validateHttpPort and the MDS checks depend on masterDs. The file rewrite must come after
    * every "_alt" key has been copied into prop.
    */
   protected DsConfig(String configFileName, boolean skipValidationFlag) throws ConfigFileException {
      
      initDefaults();
      skipValidation = skipValidationFlag;
      
      String tmpstr = null;
      configFile = configFileName;
      DsFile localConfigFile = new DsFile(configFileName);
      try {
         // A name with an extension is opened as a stream, which is kept in fin and closed near
         // the end. Otherwise the name itself goes to DsLocalizedResources. A failure on either
         // path becomes the same ConfigFileException.
         if (localConfigFile.hasFileExtension() == true) {
            fin = new FileInputStream(localConfigFile);
            dsConfig = new DsLocalizedResources(fin);
         } else {
            dsConfig = new DsLocalizedResources(configFileName); 
         }
      } catch (MissingResourceException me) {
         throw new ConfigFileException("Unable to read D-Server configuration file.");
      } catch (IOException e){
         throw new ConfigFileException("Unable to read D-Server configuration file.");
      }

      tmpstr = dsConfig.getResourceString("LogFile");
      // If LogFile is empty, LogFile_alt becomes required and its value is stored under LogFile in
      // prop, so the rewritten file carries the main key.
      if (tmpstr == null || tmpstr.length() == 0) {
        tmpstr = readStringFromFile("LogFile_alt", true);
        loadPropertiesForAltKey(configFileName);
        prop.setProperty("LogFile", tmpstr);
     }else{
        tmpstr = readStringFromFile("LogFile", true);
     }
      try {
            // Rotates the log. For "ds.log", any "ds.log_backup" is deleted, "ds.log" is renamed
            // to it, and an empty "ds.log" is created. Any exception, or a path that is not a
            // writable regular file, aborts construction.
            logfile = new File(tmpstr);
               String backupName = tmpstr + "_backup";
           File backup = new File(backupName);
           if (backup.exists())
               backup.delete();
           new File(tmpstr).renameTo(new File(backupName));
            if (!logfile.exists())
               (new FileOutputStream(logfile)).close();
            if (!logfile.isFile() || !logfile.canWrite())
               throw new Exception();
         } catch (Exception e) {
            throw new ConfigFileException("Invalid LogFile setting in D-Server configuration file."
               + "  D-Server is shutting down now.");
      }
      
      // Publishes the chosen log path in a static field of DServer.
      DServer.logFileName = tmpstr;
     
      tmpstr = dsConfig.getResourceString("MasterDServer");
      // The "_alt" value is stored back as "yes" or "no", so e.g. "ON" under MasterDServer_alt is
      // written as MasterDServer=yes.
      if (tmpstr == null || tmpstr.length() == 0) {
        masterDs = readBooleanFromFile("MasterDServer_alt", true);
        loadPropertiesForAltKey(configFileName);
        prop.setProperty("MasterDServer", masterDs ? "yes" : "no");
      }else{
          masterDs = readBooleanFromFile("MasterDServer", true);
      }

      // HttpPort
      httpPort = readIntegerFromFile("HttpPort", true);
      // Validation takes masterDs, so it must follow the MasterDServer read.
      DsConfigUtils.validateHttpPort(httpPort, masterDs);
      
      tmpstr = dsConfig.getResourceString("Hostname");
      if (tmpstr == null || tmpstr.length() == 0) {
         // Loads the raw file into prop, unless an earlier _alt key has, so that a value found under
         // an _alt key can be stored under its main name. A non-null prop causes the file to be
         // rewritten further down.
         try{
           if (prop == null) prop = this.loadProperties(configFileName);
         }catch (FileNotFoundException e){
           e.printStackTrace();
           throw new ConfigFileException(e.getMessage());
         }catch (IOException e){
           e.printStackTrace();
           throw new ConfigFileException(e.getMessage());
         }
         hostname = readStringFromFile("Hostname_alt", true);
         prop.setProperty("Hostname", hostname);
      }else{
         hostname = readStringFromFile("Hostname", true);
      }
      
      // Required on every path; there is no "_alt" fallback for IpAddress.
      ipAddress = readStringFromFile("IpAddress", true);
      DsConfigUtils.validateIpAddress(ipAddress);
      
      tmpstr = dsConfig.getResourceString("DocumentRoot");
      // The trailing backslash is stripped on both branches, and the stripped form is what gets
      // written back under DocumentRoot.
      if (tmpstr == null || tmpstr.length() == 0) {
        documentRoot = readStringFromFile("DocumentRoot_alt", true);
        documentRoot = Utils.removeTailingChar(documentRoot, "\\");
        loadPropertiesForAltKey(configFileName);
        prop.setProperty("DocumentRoot", documentRoot);
      }else{
        documentRoot = readStringFromFile("DocumentRoot", true);
         documentRoot = Utils.removeTailingChar(documentRoot, "\\");
      }
      try {
            // The path must name an existing directory; anything else aborts construction before
            // the file is rewritten.
            File docRoot = new File(documentRoot);
            if (!docRoot.isDirectory())
               throw new Exception();
         } catch (Exception e) {
            throw new ConfigFileException("Invalid DocumentRoot setting in D-Server configuration file."
               + "  D-Server is shutting down now.");
      }
      
      // Writes back every loaded key plus the main-name copies. The "_alt" keys stay in the file,
      // and on the next start the main keys are found directly. Properties.store adds its own
      // header and timestamp and does not keep the original comments or order. Later settings are
      // still read from dsConfig, so the rewrite does not affect them.
      if (prop != null){
        try{
          fout = new FileOutputStream(configFileName);
          prop.store(fout, "Last Modified by DServer" );
          fout.close();
        }catch (FileNotFoundException e){
          e.printStackTrace();
          throw new ConfigFileException(e.getMessage());
        }catch (IOException e){
          e.printStackTrace();
          throw new ConfigFileException(e.getMessage());
        }
        fout = null;
        prop = null;
      }
      
      // Master D-Server
      // MDS Ip Address
      mdsIpAddress = readStringFromFile("MasterDServerIpAddress", !masterDs);
      
      // MDS HTTP port
      mdsHttpPort = readStringFromFile("MasterDServerHttpPort", !masterDs);
      
      if (!masterDs) {
         DsConfigUtils.validateMdsSettings(mdsIpAddress, mdsHttpPort);
      }
      
      // Version
      verFlag = RDMConstants.rdmVersionThisCodebase.toString();
      
      // Build
      buildFlag = readStringFromFile("Build", FAILED_TO_GET_BOOLEAN);
      
      // Trace
      traceFlag = readBooleanFromFile("Trace", FAILED_TO_GET_BOOLEAN);
      
      // Debug
      debugFlag = readBooleanFromFile("Debug", FAILED_TO_GET_BOOLEAN);
      
      // Unit test
      unittestFlag = readBooleanFromFile("Unittest", FAILED_TO_GET_BOOLEAN);
      
      // EnableMCast
      enableMCastFlag = readBooleanFromFile("MCast", true);
      
      // LeaveCloneImage
      leaveCloneImageFlag = readBooleanFromFile("LeaveCloneImage", FAILED_TO_GET_BOOLEAN);
      if (!leaveCloneImageFlag) {
          leaveCloneImageFlag = false;
      }
      
      // LocalDhcpServer
      localDhcpServerFlag = readBooleanFromFile("LocalDhcpServer", true);
      if (!localDhcpServerFlag) {
         localDhcpServerFlag = false;
      }
      
      try {
         if (skipValidation == false) {
            DsConfigUtils.validateLocalDhcpServerFlag(localDhcpServerFlag, ipAddress);
         }
      } catch (ConfigFileWarning w) {
         localDhcpServerFlag = true;
         DServer.logError("D-Server configuration error: " + w.getMessage());
      }
      
      // DisableMtftpServer
      disableMtftpServerFlag = readBooleanFromFile("DisableMtftpServer", FAILED_TO_GET_BOOLEAN);
      if (!disableMtftpServerFlag) {
         disableMtftpServerFlag = false;
      }
      
      // DisablePxeServer
      disablePxeServerFlag = readBooleanFromFile("DisablePxeServer", FAILED_TO_GET_BOOLEAN);
      if (!disablePxeServerFlag) {
         disablePxeServerFlag = false;
      }
      
      // DisableHttpServer
      disableHttpServerFlag = readBooleanFromFile("DisableHttpServer", FAILED_TO_GET_BOOLEAN);
      if (!disableHttpServerFlag) {
         disableHttpServerFlag = false;
      }
      
      // DisableRdsAuthentication
      disableRdsAuthenticationFlag = readBooleanFromFile("DisableRdsAuthentication", FAILED_TO_GET_BOOLEAN);
      if (!disableRdsAuthenticationFlag) {
         disableRdsAuthenticationFlag = false;
      }
      
      // DisableMdsIpcServer
      disableMdsIpcServerFlag = readBooleanFromFile("DisableMdsIpcServer", FAILED_TO_GET_BOOLEAN);
      if (!disableMdsIpcServerFlag) {
         disableMdsIpcServerFlag = false;
      }
      
      // DisableRdAgentSupport
      disableRdAgentSupportFlag = readBooleanFromFile("DisableRdAgentSupport", FAILED_TO_GET_BOOLEAN);
      if (!disableRdAgentSupportFlag) {
         disableRdAgentSupportFlag = false;
      }

      // PerformanceMeasure
      performanceFlag = readBooleanFromFile("PerformanceMeasure", FAILED_TO_GET_BOOLEAN);
      
      // QueueSize
      queueSize = FAILED_TO_GET_INT;
      queueSize = readIntegerFromFile("QueueSize", FAILED_TO_GET_BOOLEAN);
      
      // MCastStartAddress
      mcastStartAddress = readStringFromFile("MCastStartAddress", FAILED_TO_GET_BOOLEAN);
      // A missing value gets a default without validation; a present one is validated. For
      // example, no MCastPoolSize gives 50, and no MCastPort gives 1758.
      if (FAILED_TO_GET_STRING == mcastStartAddress) {
         mcastStartAddress = "226.0.1.1";
      } else {
         DsConfigUtils.validateMcastStartAddress(mcastStartAddress);
      }
      
      // MCastPoolSize
      mcastPoolSize = readIntegerFromFile("MCastPoolSize", FAILED_TO_GET_BOOLEAN);
      if (FAILED_TO_GET_INT == mcastPoolSize) {
         mcastPoolSize = 50;
      } else {
         DsConfigUtils.validateMcastPoolSize(mcastPoolSize);
      }
      
      // MCastPort
      mcastPort = readIntegerFromFile("MCastPort", FAILED_TO_GET_BOOLEAN);
      if (FAILED_TO_GET_INT == mcastPort) {
         mcastPort = 1758;
      } else {
         DsConfigUtils.validateMcastClientPort(mcastPort);
      }
      
      // MtftpServerStartPort
      mtftpServerStartPort = readIntegerFromFile("MtftpServerStartPort", FAILED_TO_GET_BOOLEAN);
      // The MTFTP checks are skipped when Unittest is on. The range is validated against the start
      // port, so the start port is read first; a defaulted start of 4016 is still used for that
      // range check.
      if (FAILED_TO_GET_INT == mtftpServerStartPort) {
         mtftpServerStartPort = 4016;
      } else if (!unittestFlag) {
         DsConfigUtils.validateMtftpServerStartPort(mtftpServerStartPort, masterDs);
      }
      
      // MtftpServerPortRange
      mtftpServerPortRange = readIntegerFromFile("MtftpServerPortRange", FAILED_TO_GET_BOOLEAN);
      if (FAILED_TO_GET_INT == mtftpServerPortRange) {
         mtftpServerPortRange = 50;
      } else if (!unittestFlag) {
         DsConfigUtils.validateMtftpServerPortRange(mtftpServerStartPort, mtftpServerPortRange);
      }

      // MtftpGetBlockSize
      mtftpGetBlockSize = readIntegerFromFile("MtftpGetBlockSize", FAILED_TO_GET_BOOLEAN);
      if (FAILED_TO_GET_INT == mtftpGetBlockSize) {
         mtftpGetBlockSize = 2560;
      } else if (!unittestFlag) {
         DsConfigUtils.validateMtftpGetBlockSize(mtftpGetBlockSize);
      }
      
      // MtftpPutBlockSize
      mtftpPutBlockSize = readIntegerFromFile("MtftpPutBlockSize", FAILED_TO_GET_BOOLEAN);
      if (FAILED_TO_GET_INT == mtftpPutBlockSize) {
         mtftpPutBlockSize = 1024;
      } else if (!unittestFlag) {
         DsConfigUtils.validateMtftpPutBlockSize(mtftpPutBlockSize);
      }
      
      // RDMServerTimeoutInMinute
      int interval = readIntegerFromFile("RDMServerTimeoutInMinute", FAILED_TO_GET_BOOLEAN);
      // The multiplication is done in long because of 60000L; an explicit 0 gives a timeout of 0,
      // not the default.
      if (FAILED_TO_GET_INT == interval) {
         rdmServerTimeoutSetting = 60000L;
      } else {
         rdmServerTimeoutSetting = interval * 60000L;
      }

      // ClientTimeoutDefaultErrorHandlingAction
      clientTimeoutDefaultErrorHandlingAction =  readStringFromFile("ClientTimeoutDefaultErrorHandlingAction", false);
      // Checked only when present; getClientTimeoutDefaultErrorHandlingAction later maps the
      // validated text to an agent command.
      if (clientTimeoutDefaultErrorHandlingAction != null) {
         DsConfigUtils.validateClientTimeoutAction(clientTimeoutDefaultErrorHandlingAction);
      }
      
      // fin is set only when the settings were opened as a file stream, so this close happens only
      // on that path.
      if (fin!=null){
           try{
              fin.close();
              fin = null;
           }catch (Throwable t){
             throw new ConfigFileException(t.getMessage());
           }
      }
      
      // Windows uses a backslash as its file separator; on any other platform runOnWinOs stays
      // false.
      if (File.separatorChar == '\\') {
        runOnWinOs = true;
      }

      // Read last and optional; a non-null value turns on runStress.
      virtualRdAgentIpAddress = readStringFromFile("VirtualRdAgentIpAddress", false);
   }

}

package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.tim.timinput.DeviceDrvInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeEditInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvTxtmodeInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvrUtilsInputMod;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.tim.timinput.TxtModeDBParms;
import com.ibm.rdm.tim.timinput.TxtModeLCAParms;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/*******************************************************************************
 * Major service required during install and upgrades.
 */
public class DeviceDrvDataBaseInit {
	
    /**
     * Static, so every instance shares the upgrade flag; each call to setInit overwrites it for
     * all of them.
     */
    protected static boolean bUpgrade=false;
    protected WniInstallDataSet wniInstallDataSet;
    
    /*
     * Installs should pass a wniInstallDataSet object to access the database 
     */
    public void setInit(WniInstallDataSet newWniInstallDataSet, boolean upgrade){
        // The edit, text mode and utils modules are wired to the same file system, parser and
        // utils instances, so state built through one is visible through the others.
        bUpgrade = upgrade;
        this.imFileSystem = new IMFileSystem();
        this.parseInfFile = new ParseKeyValuePairFile();
        this.dvInputMod = new DeviceDrvInputMod();
        wniInstallDataSet = newWniInstallDataSet;
        this.deviceDrvTxtmodeEdit = new DeviceDrvTxtmodeEditInputMod();
        this.deviceDrvTxtmode = new DeviceDrvTxtmodeInputMod();
        this.dvUtils = new DeviceDrvrUtilsInputMod();
        // setInit on the edit module runs before it is handed to the text mode module, so that
        // module receives an already initialised editor.
        deviceDrvTxtmodeEdit.setInit(this.imFileSystem,this.parseInfFile,this.dvUtils);
        deviceDrvTxtmode.setDeviceDrvTxtmodeEdit(this.deviceDrvTxtmodeEdit);
        deviceDrvTxtmode.setDeviceDrvrUtils(this.dvUtils);
    } 
    
       
    /*
     * useful for later DB access and string processing for adding newer record for drvr record file
     */
    protected IMFileSystem imFileSystem;
    
    /*
     * constructs string arraylist from inf file
     */
    protected ParseKeyValuePairFile parseInfFile;
    
    /*
     * Assists in making the Device driver DB depository
     */
    protected DeviceDrvInputMod dvInputMod;

    protected DeviceDrvTxtmodeEditInputMod deviceDrvTxtmodeEdit;
    protected DeviceDrvTxtmodeInputMod deviceDrvTxtmode;
    protected DeviceDrvrUtilsInputMod dvUtils;
    
    /*
     * Parses all the contents of the 'drvRecord.inf' file(separated into string
     * by each entry
     */
    protected ArrayList arrlDrvRecord;
    /*
     * Path to the drivers source directory
     */
    protected String sW32DrvPath;
    /*
     * List of all the manufacturers in the DB prior adding shipped drivers
     */
    protected ArrayList arrlAllMfg;
    /*
     * list of text mode drivers in the DB prior to adding shipped txtmode drivers
     */
    protected ArrayList arrlTextDriver;
    /*
     * List of PnP drivers in repository DB
     */
    protected ArrayList arrlPnPDriver;
    /*
     * Allows existing key for MFG and device keys to be used with multiple
     * entries from one manufactures
     */
    protected long lLast_MfgKey;
    /*
     * Allows tracking of last used key in DB
     */
    protected long lLast_DeviceKey;
    /*
     * Allows tracking of last used key in text mode DB
     */
    protected long lLast_TextModeKey;
    /*
     * Indicates populate data base mode
     */
    protected boolean bInitExistingDB;
    protected ArrayList arrlW2kTxtMDir;
    protected ArrayList arrlXPTxtMDir;
    protected ArrayList arrlDNetTxtMDir;

    /*
     * HashMap to associate the dir with its OS kindID
     */
    protected HashMap hmDirToOS;
    /*
     * HashMap to associate the dir with the actual OS kindID for Win2k and XP 
     */
    protected HashMap hmDirToActualOS;
    
    /*
     * PnP driver similar to the one(s) about to de added will be removed.
     */
    protected ArrayList arrlPnPRemoveStatements;
    /*
     * Addding the pnp driver requires the following arraylist of statements
     */
    protected ArrayList arrlPnPDBStatements;
    /*
     * Maps each manufacturer ID to the query selecting its drivers
     */
    protected HashMap hmMfgIDToSQLQueries;
    /*
     * Mfg IDs
     */
    protected ArrayList arrlMfgIDs;
    /*
     * Addding the text mode driver requires the following arraylist of statements 
     */
    protected ArrayList arrlTxtMDBStatements;
    /*
     * Addding the PCI/SCSI generic requires the following arraylist of statements
     */
    protected ArrayList arrlTxtMPCIDBStatements;

    /*
     * Used to map the statement to be updated by description and ID
     */
    protected HashMap hmDescToTxtDBStatement;

    /*
     * Lists all the statements related to adding manufactures for pnp drvs
     */
    protected ArrayList arrlPnPMfgDBStatement;
    /*
     * HashMap used to update the pci table entry with first order key generated by TextMode Table
     */
    protected HashMap hmDescToPrimID;
    /*
     * Maps newly added manufacturers to their keys
     */
    protected HashMap hmMfg;
    
    protected ArrayList arrlAllDBCollection;
    
    /*
     * Optional to plug-in path otherwise will find path in property file
     */
    private final void setSrcPath(String sW32DrvPath) {
        this.sW32DrvPath = sW32DrvPath;
    }

    /*
     * Assert if source path is properly set an determined else determine
     * source path in the property file 
     */
    public String getW32SrcPath(){
        String sMyPath = this.sW32DrvPath;
        // A null or empty cached path falls back to the utils property path and caches it, so
        // later calls skip the lookup until setSrcPath(null) clears it again.
        if(sMyPath==null || sMyPath.length()<=0){
            sMyPath = this.dvUtils.getSDrvrSrcPath();
            setSrcPath(sMyPath);
        }
        return sMyPath;
    }
    /*
     * Composes the DB line from section [PNP] and the INF data
     */
    public boolean populatePNP_DB(){
        // The section name must appear after index 0 of a line starting with "[", so "[PNP]"
        // matches while a bare "PNP" line does not.
        String sSectionPnP = "PNP";
        String sSectionEnd = "[";
        int iPnPPart = 0;
        this.dvInputMod.setInit();
        
        ArrayList arrlRecordInf = getArrlRecordInf();
        Assert.assertNotNull(arrlRecordInf);

        String sMyPath = getW32SrcPath();
        String sDriverPath = sMyPath + InputModConstants.DRVR_LOCAL_PNP;
        
        for(int i=0;i<arrlRecordInf.size();i++){
            String sInput = (String)arrlRecordInf.get(i);
            // indexOf(...)>0 requires the name after the first character; a header line that is
            // exactly "PNP" without the bracket is never taken as the section start.
            if(sInput.indexOf(sSectionPnP)>0 && sInput.startsWith(sSectionEnd)) {
                //now get part number 1 in the edited Record of the inf
                iPnPPart = i;
                break;
            }
        }//end for loop
        // If no [PNP] header is found, iPnPPart stays 0 and the scan starts at line 1, which
        // parses whatever section comes first.
        iPnPPart++;//get past the header file section
        
        /*
         * The arrlPnPDriver contains the array already existing RDM pnp drivers in the database.
         */
        ArrayList arrlDB_DeviceDriver = getArrlPnPDriver();
        this.dvInputMod.setDB_DeviceDriver(arrlDB_DeviceDriver);
        
        // The description to ID map must be built after setDB_DeviceDriver, because it is derived
        // from the existing driver list just set.
        this.dvInputMod.populateDesc_IDHashmap();
        for(int i=iPnPPart;i<arrlRecordInf.size();i++){
            String sElement = (String)arrlRecordInf.get(i);
            // The PnP section ends at the next line beginning with "["; later sections are never
            // read.
            if(sElement.startsWith(sSectionEnd)){ 
                break;
            }
            // Each entry has the form "<inf path>,<os type>". A line with a path but no second
            // token makes nextToken throw, and a non-numeric OS type throws NumberFormatException.
            StringTokenizer str = new StringTokenizer(sElement,",");
            if(str.hasMoreTokens()){
                String sInfFile = str.nextToken();
                String sFullPathInf = sDriverPath + sInfFile;
                int iOSType = Integer.valueOf(str.nextToken()).intValue();
                if(this.dvInputMod.isInfFileInSource(sFullPathInf,iOSType)){
                    // "a" is only a starting value; every branch below replaces it before use.
                    String sSelectedDirID="a";
                    if(!bUpgrade){
                        String sInfFileClean = this.parseInfFile.stripOffExtraCharsBegin(sInfFile,File.separator); 
                        // On install the first path component of the inf entry, after leading
                        // separators are stripped, becomes the directory ID. For example
                        // "\\a\\x.inf" gives "a". A path with no further separator makes substring
                        // throw.
                        sSelectedDirID = sInfFileClean.substring(0,sInfFileClean.indexOf(File.separator));
                    }else{
                        /**
                         * Find the newer version of the driver and remove the older one being replaced from phyiscal
                         * directory and delete pnp driver from database.
                         * The newer PNP drivers are transferred to the directory where the older drivers
                         * were removed.
                         */
                        boolean bLeaveLonelyOneDir = false;
                        String sExistingDirectory = null;
                        // On upgrade a newer version reuses the directory of the driver it
                        // replaces. The old files and DB row are removed first so the copy below
                        // lands in an emptied directory.
                        if(this.dvInputMod.bNewerVersion()){
                            sExistingDirectory = this.dvInputMod.currentDir();
                            deletePhysicalPNPDriver(sExistingDirectory,bLeaveLonelyOneDir);
                            // The old row is found by the first description of the current inf.
                            // That delete runs at once through deviceDriverUpdateNow rather than
                            // being queued.
                            deleteOlderPNPDriverInDB(this.dvInputMod.getFirstSetOfDesc()[0]);  
                            sSelectedDirID = sExistingDirectory;
                        }else{
                            sSelectedDirID = this.dvUtils.findNextAvailableDir(bLeaveLonelyOneDir);
                        }
                        // This check always passes, because this else branch runs only when
                        // bUpgrade is true.
                        if(bUpgrade){
                            // The source is the inf's parent directory, for example
                            // ".../pnp/a/x.inf" gives ".../pnp/a". The whole directory is copied,
                            // not only the inf.
                            int iLastBackSlash = sFullPathInf.lastIndexOf(File.separator);
                            String sSource  = sFullPathInf.substring(0,iLastBackSlash);
                            bLeaveLonelyOneDir = false;
                            this.dvUtils.copyTxtDriverFiles(sSource,sSelectedDirID,bLeaveLonelyOneDir);
                        }
                     }
                    addEntryIntoPNP_DBs(sSelectedDirID,iOSType);
                }
            }
        }//end for loop - prewalk to determine the inf files
        return true;
    }

    /**
     * Queues the manufacturer and driver inserts for the inf most recently examined by dvInputMod.
     * It relies on isInfFileInSource having loaded that inf's fields just before.
     */
    public void addEntryIntoPNP_DBs(String sSelectedDirID,int iOSType){
        //populate the mfgHashMap
        String sElement;
        sElement = this.dvInputMod.getMfg();
        String sMfg = sElement;
        // This local hides the field of the same name. The new key comes from getLastMfgKeyUsed,
        // which advances the field.
        long lLast_MfgKey;
        int iMFGID = 0;
        String sResultSQL;
        long lMfgID = this.dvInputMod.getMfgID_FromStoredHashMap(sMfg);
        // A positive ID means the manufacturer was already seen in this run or the database, so
        // its key is reused and no new key is consumed.
        if(lMfgID > 0){
            //this key is already built in the hashmap so reuse it
            iMFGID = new Long(lMfgID).intValue();
            this.dvInputMod.putNewMfgIn_HashMap(sMfg,lMfgID);
            //add entry in DB
            sResultSQL = this.dvInputMod.addDriverMfgToDb(sMfg,this.arrlAllMfg,lMfgID);
            if(sResultSQL!=null){
                // A manufacturer shared by several infs would otherwise queue the same insert once
                // per inf. The new key branch below skips this check because its key is fresh.
                if(!this.arrlPnPMfgDBStatement.contains(sResultSQL)){
                    //add SQL Statement
                    this.arrlPnPMfgDBStatement.add(sResultSQL);
                }
            }
        }else {
            //use it to retreive a new unique key value for the new manufacturer
            lLast_MfgKey = getLastMfgKeyUsed();
            this.dvInputMod.putNewMfgIn_HashMap(sMfg,lLast_MfgKey);
            //add entry in DB
            sResultSQL = this.dvInputMod.addDriverMfgToDb(sMfg,this.arrlAllMfg,lLast_MfgKey);
            if(sResultSQL!=null){
                this.arrlPnPMfgDBStatement.add(sResultSQL);
            }            
            // In this branch the driver's manufacturer ID comes from dvInputMod rather than from
            // lLast_MfgKey. That relies on putNewMfgIn_HashMap having recorded the key just
            // assigned.
            iMFGID = this.dvInputMod.getMfgID();
        }
        //now for the next elements
        sElement = this.dvInputMod.getInfFiles();
        String sInfFiles = sElement;
        sElement = this.dvInputMod.getFirstSetOfDesc()[0];
        String sDesc = sElement;
        sElement = this.dvInputMod.getVer();
        String sVersion = sElement;
        sElement = this.dvInputMod.getDriverClass();
        String sDrvClass = sElement;
        // Each driver consumes one device key, so keys stay unique across every inf processed in
        // this run.
        long lDriverSetID = getLastDeviceKeyUsed();
        // Narrowed to int for the hash map. Keys past Integer.MAX_VALUE would wrap to negative.
        Integer iDriverSetID = new Integer(new Long(lDriverSetID).intValue());
        
        String sSQL_PnPStatement = this.dvInputMod.composeInitSQL_DriverString(lDriverSetID,sSelectedDirID,sInfFiles,sDesc,iMFGID,sVersion,sDrvClass,iOSType);
        
        if(sSQL_PnPStatement!=null){
            this.arrlPnPDBStatements.add(sSQL_PnPStatement);
        }
        //now update the driver hashmap
        this.dvInputMod.updateTempHashMapData(sDesc,iDriverSetID,sVersion,sDrvClass);
    }
    
    /*
     * list all the Manufacturers in the database
     */
    public void setAllMfg(ArrayList arrlAllMfg) {
        this.arrlAllMfg = arrlAllMfg;
    }
    
    /*
     * stores all the manufacturers in the DB
     */
    public ArrayList getArrayAllMfg(){
        return this.arrlAllMfg;
    }

    /*
     * Builds a list of manufactures in the database
     */
    public ArrayList listExistingMfgFrDB(ArrayList arrlDBDMfgStatements) {
        return this.dvInputMod.listAllMfg(arrlDBDMfgStatements);
    }

    /*
     * defines update or install operation
     */
    public void setExistingDatabase(boolean bExistingDB) {
        this.bInitExistingDB = bExistingDB;
    }
 
    /**
     * Always returns an empty list.
     */
    public ArrayList compileJarPath() {
        return new ArrayList();
    }

    /*
     * Holds the last used key for generating Key to Manufacturer table
     */
    public void setLastMfgKeyUsed(long lLastKey) {
        this.lLast_MfgKey = lLastKey;
    }

    /**
     * Post-increment: this returns the current value, then advances. After setLastMfgKeyUsed(10)
     * the calls yield 10, 11, 12, so the setter must be given the next free key, not the last used
     * one.
     */
    public long getLastMfgKeyUsed() {
        long lMyLastKey = this.lLast_MfgKey;
        this.lLast_MfgKey = this.lLast_MfgKey + 1;
        return lMyLastKey;
    }

    /*
     * Holds the last key up to for generating Key to Device table
     */
    public void setLastDeviceKeyUsed(long lLastDevKey) {
        this.lLast_DeviceKey = lLastDevKey;
    }
    /*
     * Holds the last key up to for generating Key to Text mode table 
     */
    public void setLastTextModeKeyUsed(long lTextModeKey){
        this.lLast_TextModeKey = lTextModeKey;
    }
    /**
     * Same post-increment scheme as the manufacturer key. The value set is the first key handed
     * out.
     */
    public long getLastDeviceKeyUsed() {
        long lDevKey = this.lLast_DeviceKey;
        this.lLast_DeviceKey = this.lLast_DeviceKey + 1;
        return lDevKey;
    }
    /**
     * Same post-increment scheme for TextModeDriver primary keys.
     */
    public long getLastTextModeKeyUsed(){
        long lMyTextKey = this.lLast_TextModeKey;
        this.lLast_TextModeKey = this.lLast_TextModeKey + 1;
        return lMyTextKey;
    }
    
    /*
     * Process text mode setup file in the shipped drivers
     */

    public boolean readTxtMode(){
        boolean bTextMode = true;
        String sSection = "TEXTMODE";
        String sSectionEnd = "[";
        
        ArrayList arrlRecordInf;
          
        // This fills dvUtils' record list. A false result aborts text mode processing before any
        // list is touched.
        if(!this.dvUtils.readDrvRecordInf(bUpgrade)){
            return false;
        }
        arrlRecordInf = this.dvUtils.getArrlDrvRecordInf();
        
        // Cached here so populatePNP_DB can reuse the same parsed record; that method depends on
        // readTxtMode having run first.
        setArrlRecordInf(arrlRecordInf);
        
        int iTxtModePart = 0;  
        String sInput;
        
        for(int i=0;i<arrlRecordInf.size();i++){
            sInput = (String)arrlRecordInf.get(i);
            if(sInput.indexOf(sSection)>0 && sInput.startsWith(sSectionEnd)) {
                iTxtModePart = i;
                break;
            }
        }
        RdmDebug.debug("In readTxtMode()... ");
        //now get part number 1 in the edited Record of the inf
        iTxtModePart++;
        for(int i=iTxtModePart;i<arrlRecordInf.size();i++){
            sInput = (String)arrlRecordInf.get(i);
            if(sInput.startsWith(sSectionEnd)){
                break;
            }
            // Comment lines starting with "#" or ";" and empty lines are skipped. Lines made only
            // of whitespace are not skipped.
            if(isValidLine(sInput))
                {
                StringTokenizer st1 = new StringTokenizer(sInput,",");
                if(st1.hasMoreTokens())
                    {
                    String sTEXTModeZipFileName =  st1.nextToken().trim();
                    // Each entry is "<zip path>,<os>[,<actual os list>]". Only the first two
                    // fields are required, and a one-field line throws here.
                    String sMyOSType = st1.nextToken().trim();
                    String sActualOSType = null;
                    /** Lines with a "+" between OS types are skipped
                     */
                    if(sMyOSType.indexOf("+")>=0){
                        continue;
                    }
                    Integer iMyOSType =Integer.valueOf(sMyOSType);                            
                    /** Check to see if we have an Actual OS Type token
                     * If we have set actual os token as OS type in this record           
                     */
                    if(st1.hasMoreTokens()){
                        /**
                         *This can hold multiple OS types separated by "+"
                         */
                        sActualOSType = st1.nextToken().trim();
                    }
                    int iOS_TEXTMODE_zip = iMyOSType.intValue();                          
                    String sDirectory = null, sRemainPath = null;
                    sRemainPath = this.parseInfFile.stripOffExtraCharsBegin(sTEXTModeZipFileName,File.separator);
                    // The directory key is the first path component after leading separators, the
                    // same rule used for PnP entries.
                    sDirectory = sRemainPath.substring(0,sRemainPath.indexOf(File.separator));
                    // One directory can be added to several OS lists when the OS value has several
                    // bits set, for example 3 puts it in both the Win2k and XP lists.
                    sortByOS(sDirectory,iOS_TEXTMODE_zip);
                    
                    Integer iActualOS = new Integer(iOS_TEXTMODE_zip);
                    // A later line for the same directory overwrites this OS value and the actual
                    // OS list.
                    this.hmDirToOS.put(sDirectory,iActualOS);
                    if(sActualOSType!= null ){
                        ArrayList arrlActualOSList = new ArrayList();
                        // The third field may hold several OS values joined by "+", for example
                        // "1+2". They are kept in order as strings and parsed when used.
                        StringTokenizer str = new StringTokenizer(sActualOSType,"+");
                        while(str.hasMoreTokens()){
                            arrlActualOSList.add(str.nextToken().trim());
                        }
                        this.hmDirToActualOS.put(sDirectory,arrlActualOSList);
                        
                    }
                }
            }
        }//end for loop - walk the text mode section
        return bTextMode;
    }
    
    /** private final void sortByOS(String sDirectory, int iOS_TEXTMODE_zip)
     * 
     * Sorts the directory into the corresponding OS lists.
     * @param iOS_TEXTMODE_zip OS type bits; the deconstructed values used are 
     *        1 = WIN2K
     *        2 = WINXP
     *        4 = WIN2K3 (Win Dot Net)
     *        other values are ignored
     */
    private final void sortByOS(String sDirectory, 
                                int iOS_TEXTMODE_zip) {
        // deConstructOSList splits the bit value into its single-bit parts, so 5 yields entries 1
        // and 4.
        ArrayList arrlOSList = this.dvUtils.deConstructOSList(iOS_TEXTMODE_zip);
        for(int i=0;i<arrlOSList.size();i++){
            int iTempInt = ((Integer)arrlOSList.get(i)).intValue();
            switch(iTempInt){
                case 1:
                    this.arrlW2kTxtMDir.add(sDirectory);
                    break;
                case 2:
                    this.arrlXPTxtMDir.add(sDirectory);
                    break;
                case 4:
                    this.arrlDNetTxtMDir.add(sDirectory);
                    break;   
                default:
                    break;
            }
        }
    }

    public boolean writePNPRows(){
        if(!populatePNP_DB()){
            return false;
        }
        return true;
    }
    
    public boolean makePnPJars(){
        // An empty driver table still builds all three jars, from a module with no drivers set.
        ArrayList arrlDriverGroup = wniInstallDataSet.deviceDriverQuery("Select * from DeviceDrivers","com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
        DeviceDrvInputMod lDeviceDrvInputMod = new DeviceDrvInputMod();
        if(!arrlDriverGroup.isEmpty()){
            lDeviceDrvInputMod.setDB_DeviceDriver(arrlDriverGroup);
        }
        // The OS codes 1, 2 and 4 are built in that order, and the first failure stops the rest.
        if(!lDeviceDrvInputMod.mkJar(1))
            return false;
        if(!lDeviceDrvInputMod.mkJar(2))
            return false;
        if(!lDeviceDrvInputMod.mkJar(4))
            return false;
        return true;
    }
    
    /** writeTextModeRows
     * 
     * Builds the statements that add the textmode information to the database
     * @param mfgBasePropArray: properties mapping device descriptions to hal property keys
     * @return false on failure
     */
    public boolean writeTextModeRows(Properties mfgBasePropArray){
        
        int iTransferOS = 0;
        // The OS codes are processed in the order of DRIVER_OS. Key assignment and statement order
        // follow that order.
        int aiOSNumerical[] = InputModConstants.DRIVER_OS;
        
        if(!readTxtMode()){
            return false;
        }
        RdmDebug.debug("Passed readTxtMode()... now preparing to call initTxtBase");

        String sDescription ="";
        ArrayList arrayListDummy;

        for(int k=0;k<aiOSNumerical.length;k++){      
            arrayListDummy=getDirListByOSType(aiOSNumerical[k]);
            iTransferOS = aiOSNumerical[k];
            // Directories are grouped per OS, so a directory listed for several OS codes is
            // processed once for each.
            if(!arrayListDummy.isEmpty()){ 
                // Text mode objects left over from the previous OS must be cleared, or they would
                // be emitted again under this OS.
                this.deviceDrvTxtmode.clearDBTxtModeObjects();
                if(!bUpgrade){
                    if(!this.deviceDrvTxtmode.initTxtmodeBase(arrayListDummy, aiOSNumerical[k])){
                        // A failed init or update skips only this OS; the remaining OS codes are
                        // still processed.
                        continue;
                    }
                }else{
                    if(!this.deviceDrvTxtmode.updateTxtmodeDrivers(arrayListDummy, aiOSNumerical[k],getlTxtDriverArray())){
                        continue;
                   }
                }

                /* 
                 * For each of the directores in the source list we will have insert a record in the TextModeDriver table 
                 */
                ArrayList arlDBTxtModeObjects=new ArrayList();
                arlDBTxtModeObjects = deviceDrvTxtmode.getDBTxtModeObjects();
                Assert.assertNotNull(arlDBTxtModeObjects);

                // "INI" is a sentinel that no real directory is assumed to equal, so the first
                // object always resets the actual OS index.
                String sMyOldDirectory ="INI";
                /*
                 * Reset to first actual os type index.
                 */
                int iCurrentActualOSIndex = 0;
                for (Iterator iter = arlDBTxtModeObjects.iterator(); iter.hasNext();) {
                    TxtModeDBParms TxtModeDBParms = (TxtModeDBParms) iter.next();
                    // A key is consumed for every object, even one whose statement is later
                    // removed by ckActualOSType, so gaps in the key sequence are expected.
                    long lDescPrimID = getLastTextModeKeyUsed();
                    sDescription=TxtModeDBParms.getDesc();
                    String sTempDir = TxtModeDBParms.getDirectory();
                    // On upgrade the destination directory is mapped back to its source directory,
                    // because hmDirToOS and hmDirToActualOS are keyed by source directory. A null
                    // directory reaches equalsIgnoreCase below and throws.
                    if(bUpgrade && sTempDir !=null){
                        sTempDir = this.deviceDrvTxtmode.getHmUpgradableSourceDirFromDestDir(sTempDir);
                    }
                    // The actual OS index counts substitutions per directory, so it restarts
                    // whenever the directory changes. Objects of one directory must therefore
                    // arrive together.
                    if(!sTempDir.equalsIgnoreCase(sMyOldDirectory)){
                        iCurrentActualOSIndex = 0;//reset the index.
                    }
                    Integer iOS = new Integer(aiOSNumerical[k]);
                    // When the directory's recorded OS differs from the loop's OS, the earlier
                    // insert for this description is dropped and the recorded OS is used instead.
                    // The replacement insert below then carries that OS.
                    if(ckActualOSType(iOS,sTempDir,sDescription)){
                        iOS = (Integer)this.hmDirToOS.get(sTempDir);
                    }
                    ArrayList arrlMyActualVectorOS = (ArrayList) this.hmDirToActualOS.get(sTempDir);
                    // Each object of a directory takes the next actual OS in turn, but only when
                    // it is lower than the current one. For example, with the list ["1","2"] and
                    // iOS 4, the first object gets 1 and the next gets 2.
                    if(arrlMyActualVectorOS != null && !arrlMyActualVectorOS.isEmpty() && iCurrentActualOSIndex <arrlMyActualVectorOS.size()){
                        //Check if another actual OS is available.  iCurrentActualOSIndex lets us know which index
                        //for a given sTempDir we have already substituted.
                        String sMyActualOS = (String)arrlMyActualVectorOS.get(iCurrentActualOSIndex);
                        Integer iActualOS = new Integer(sMyActualOS);
                        if(iActualOS.intValue() < iOS.intValue()){
                            iOS = iActualOS;
                            iCurrentActualOSIndex++; 
                        }
                    }
                    String sSQL_TxtStatementDriver = deviceDrvTxtmodeEdit.composeInitSqlStringForAddTxtmode(lDescPrimID,TxtModeDBParms.getDesc(),iOS,TxtModeDBParms.getDirectory(),TxtModeDBParms.getFile(),TxtModeDBParms.getLCAFile(),TxtModeDBParms.getiMfg(),TxtModeDBParms.getVersion());
                    setArrlTxtMDBStatements(sSQL_TxtStatementDriver);
                    //now map the unique field to feed it with the PrimaryID key value
                    setHmDescToTxtDBStatement(sDescription,sSQL_TxtStatementDriver); 
                    //store this description->primID mapping
                    setHMDescToPrimID (sDescription,lDescPrimID);
                    TxtModeLCAParms txtmodLCAParms = new TxtModeLCAParms();
                    
                    //Fill in a LCAparm Object from the TxtModeDBParms object
                    txtmodLCAParms = TxtModeDBParms.getTxtLCAParms();

                    /*
                     * This is concerned with the LCA parameters so we work on those values...
                     */
                    if(TxtModeDBParms.isBScsi()){
                        String driverpath;
                        
                        ArrayList ctlID = txtmodLCAParms.getArrlPCIID();
                        String lcaFile = txtmodLCAParms.getLCAFile();
                        String driverFilePath = txtmodLCAParms.getDriverFilePath();
                        
                        // Each controller PCI ID produces its own PCI row that refers back to the
                        // same text mode primary key.
                        for(int i=0; i<ctlID.size(); i++)
                        {
                            String pciID = (String) ctlID.get(i);
                            driverpath = driverFilePath;
                                                        
                            String pciDB = deviceDrvTxtmodeEdit.composeInitSqlStringForPCITable(lDescPrimID, pciID, lcaFile, driverpath, iOS);                            
                            
                            if (pciDB != null) 
                            {
                            	setArrlTxtMPCIDBStatements(pciDB);                            
                            }
                        }
                    }
                    
                    /**
                     * The section below is to create the textsetup.xp file for windows XP
                     */
                    if(iTransferOS==2 && TxtModeDBParms.isBScsi()) {
                        int iOSType = iTransferOS;
                        /*
                         *Need to create the txtsetup.oem file for XP
                         *Driver text file that is not in existence 
                         */
                        String sdirectory = txtmodLCAParms.getDriverFilePath();
                        String sPath = dvUtils.mkTxtPath();
                        sPath=dvUtils.appendBackSlash(sPath);
                        sPath=sPath + sdirectory;  
                        sPath=dvUtils.appendBackSlash(sPath);
                        sPath=sPath+"txtsetup.xp";
                        
                        RdmDebug.debug("Making XP txtsetup.oem file :iOS type .... "+ iOSType+ " sPath = "+sPath);
        
                        // An existing txtsetup.xp is kept and never rewritten. Failure to write a
                        // new one aborts the whole method after statements for earlier drivers
                        // were already queued.
                        if(!IMFileSystem.isFile(sPath)){
                            
                            if(!IMFileSystem.writeArrayToTxtFile(sPath, txtmodLCAParms.getArrlTxtsetupFileData()))
                            {
                                RdmDebug.debug("Failed to create textsetup.oem file for XP: "+ sPath);
                                return false;
                            }
                        }
                    }
                    /*
                     * Non SCSI drivers get their entries in the hal property file.
                     */
                    if(!TxtModeDBParms.isBScsi()){                        
                    
                      // The boolean result is ignored.
                      updateWniHalPropertyFile(mfgBasePropArray, iTransferOS,sDescription,txtmodLCAParms);                 
                    }
                    // Remembering the source directory lets the next object detect a directory
                    // change.
                    sMyOldDirectory = sTempDir;
                }//for
            }
        }//end of the for loop
        if(this.bUpgrade){
            /*
             * This should contain a list of the new drivers that should be transferred into the repository.
             */
            ArrayList arrlUpgradeDriverDirList = this.deviceDrvTxtmode.getUpgradeDriverDirList();
            
            // Files are copied only after every OS has been processed, so the destination mapping
            // built during the updates is complete.
            if(IMFileSystem.assertNotNull(arrlUpgradeDriverDirList) && !arrlUpgradeDriverDirList.isEmpty()){
                // transfer shipped drivers to repository
                copyUpgradeTxtDriverFilesToRepository(arrlUpgradeDriverDirList);
            }
        }
        return true;
    }
    
    /**
     * Copies the upgrade text mode drivers from the staging directory to their destination
     * directories in the repository.
     */
    private final void copyUpgradeTxtDriverFilesToRepository(ArrayList arrlUpgradeDriver) {
        String sDestRoot = dvUtils.getSrcRoot();
    	String sAltPath = sDestRoot + InputModConstants.DRIVER_ALTERNATIVE_PATH;
    	String sTxtMode = sAltPath+InputModConstants.DRVR_LOCAL_TXTMODE;
    	sTxtMode = dvUtils.appendBackSlash(sTxtMode);
    	String sSource;
    	String sDestination;
    	
    	boolean bMyMode = true;
    	for(int i=0;i<arrlUpgradeDriver.size();i++){
    	    String sSourceDir = (String)arrlUpgradeDriver.get(i);
    	    sSource = sTxtMode + sSourceDir;
    	    // Directories with no destination mapping are not copied.
    	    sDestination = this.deviceDrvTxtmode.getHmUpgradableDestDir(sSourceDir);
    	    if(sDestination != null){
    	        //we have a valid directory
    	        this.dvUtils.copyTxtDriverFiles(sSource,sDestination,bMyMode);
    	    }
    	}
    }
    
    /**
     * This private message makes the association between the description and primary ID.
     * @param sMyDescription
     * @param lPrimKeyID
     */
    private final void setHMDescToPrimID(String sMyDescription, long lPrimKeyID) {
        Long lPrimIDInstance = new Long(lPrimKeyID);        
        this.hmDescToPrimID.put(sMyDescription,lPrimIDInstance);
            
    }

    /**
     * private void removeDescFromPrimIDTable(String sDescription)
     * 
     * Once a PCItable entry has made an association with the textmode table we retrieve the priomary ID and delete the
     * table from this hashmap table.
     * @param sDescription
     * @return void
     */
    private final void removeDescFromPrimIDTable(String sDescription) {
        if(this.hmDescToPrimID.containsKey(sDescription)){
            this.hmDescToPrimID.remove(sDescription);
        }
    }
    /**
     * private String getPrimIDFromHashMap(String sDescription)
     * 
     * Retrieves the primary ID from the hashmap.
     * @param sDescription
     * @return String - object that has the primary key for association
     *                  with a PCI table
     */
    private final String getPrimIDFromHashMap(String sDescription) {
        // Throws NullPointerException if no key was stored for this description.
        return (((Long)this.hmDescToPrimID.get(sDescription))).toString();
    }
    /**
     * Builds the text mode driver jars from the TextModeDriver table.
     */
    public boolean makeTxtModeJar(){
        
        RdmDebug.debug("In makeTxtModeJar()....");
        ArrayList arrlDriverGroup = wniInstallDataSet.deviceDriverQuery("Select * from TextModeDriver","com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");

        DeviceDrvTxtmodeInputMod deviceDrvTxt = new DeviceDrvTxtmodeInputMod();
        if(!arrlDriverGroup.isEmpty()){
            deviceDrvTxt.setDB_DeviceDriver(arrlDriverGroup);
            // Only the Win2k jar (code 1) is required. XP and DotNet failures are logged and still
            // return true.
            if(!deviceDrvTxt.mkJar(1))
            {
                RdmDebug.debug("Error encounterd in mkJar()");  
                return false;
            }
            // The base arrays must be cleared between OS codes, or one jar would include the
            // entries of the one before.
            deviceDrvTxt.clearBaseArrays();
            RdmDebug.debug("Make XP jar");
            if(!deviceDrvTxt.mkJar(2))
               {
                RdmDebug.debug("Did not make XP driver jar.");
            }
            deviceDrvTxt.clearBaseArrays();
            RdmDebug.debug("Make DotNet jar");
            if(!deviceDrvTxt.mkJar(4))
            {
                RdmDebug.debug("Did not make Dot Net txtmode jar. ");
            }
        }
        return true;
    }
    
    /** private boolean ckActualOSType(Integer iActualOSType, String sTempDir, String sDescription)
     * remove from the SQL TextModeInsertArray the old information since the driver are to be associated with multiple OS.
     * @param iActualOSType   - OS type already set previously
     * @param sTempDir - Temporary variable used to set the OS type.
     * @param sDescription - description of the driver; when removing SQL entry for TextMode table
     *                 - we also remove the associated numerous entries for PCI information
     * @return true if switch over is successfuly and false otherwise.
     */
    private final boolean ckActualOSType(Integer iActualOSType, String sTempDir, String sDescription ) {
        boolean bOversaw = true;
        // The same OS means no switch is needed, and nothing is removed.
        if(iActualOSType.equals((Integer)hmDirToOS.get(sTempDir)))
        {
            return false; 
        }
        //get the originating SQLinsert statement
        String sOldSQL_InsertStatement = (String)getDescFromHashMapTxtDBStatement(sDescription);
        // No earlier statement for this description means there is nothing to replace. It returns
        // false, so the caller keeps the loop's OS.
        if(sOldSQL_InsertStatement != null)
        {
            //remove SQLstatement from the insert Array
            if(removeEntryFromsetArrlTxtMDBStatements(sOldSQL_InsertStatement)){
                //clean the hashDescriptionStatement;
                removeDescFromHashMapTxtDBStatement(sDescription);
                //now inspect the PCI array for statements that reference this description's primary ID
                // Every PCI statement has a comma right after the ID, so ID 12 does not select 123.
                String sCompareSelection = "TextModePciId VALUES ( "+getPrimIDFromHashMap(sDescription)+",";
                //remove those entries
                cleanPCIDBStatementArray(sCompareSelection);
                // The primary ID mapping is removed only after the PCI cleanup has used it.
                removeDescFromPrimIDTable(sDescription);
            }
        }else{
            bOversaw = false;
        }
        return bOversaw;
    }
    
    /**
     * This method deletes an entry from the database entry.  This can be associated with
     * the deletion of a parallel entry in the pci table.
     * @param iPrimaryKeyID
     */
    public void deleteEntryFrTxtDrvrDB(int iPrimaryKeyID){
        // PCI rows are deleted before the text mode row that they reference. Keys of 0 or below
        // are ignored.
        if(iPrimaryKeyID > 0){
            String sSQLQuery = "Delete from TextModePciId where referenceId = "+iPrimaryKeyID;
            wniInstallDataSet.deviceDriverUpdate(sSQLQuery);
            sSQLQuery = "Delete from TextModeDriver where id ="+iPrimaryKeyID;
            wniInstallDataSet.deviceDriverUpdate(sSQLQuery);
        }
    }
    /**
     * Returns the list of text mode directories for the given OS type.
     */
    private final ArrayList getDirListByOSType(int iOS_Type)
    {
        ArrayList arlTemp = new ArrayList();
        switch (iOS_Type) {
            case 1:
                arlTemp = this.arrlW2kTxtMDir;
                break;
            case 2:
                arlTemp = this.arrlXPTxtMDir;
                break;
            case 4:
                arlTemp = this.arrlDNetTxtMDir;
                break;            
            default:
                break;
        }
        // An unknown OS code returns a new empty list. The known codes return the live field list,
        // so callers share it.
        return arlTemp;
    }
    /** public static boolean isValidLine(String sInput)
     * checks if line is not a comment line by querying if it starts with # or ; or have something in it
     * @param sInput - strung check if it's not a comment line
     * @return - true - if it is a valid line or false if it's a commented line;
     */
    public static boolean isValidLine(String sInput){
        boolean bIsValid = true;
               
        // Only a leading "#" or ";" marks a comment. A line starting with whitespace, or
        // consisting only of whitespace, is valid.
        if(sInput == null || sInput.length() ==0 ||sInput.startsWith("#")|| sInput.startsWith(";"))
        {
            bIsValid = false;
        }
       return bIsValid;
    }
    
    /**
     * From the text file; sets the txt driver string.
     * 
     * @param arrlTextDriver - list of text mode drivers
     */
    public void setlTxtDriverArray(ArrayList arrlTextDriver) {
        // The old list is cleared before being replaced. If the caller passes the same list it is
        // emptied, and any other holder of the old list sees it empty.
        this.arrlTextDriver.clear();
        this.arrlTextDriver = arrlTextDriver;
    }

    /**
     * get the list of text mode drivers
     * @return array of text mode driver groups
     */
    public ArrayList getlTxtDriverArray() {
        return this.arrlTextDriver;
    }
    
    /**
     * returns a list of the plugn pnp driver associated with database
     * @return array of PnP drivers
     */
    public ArrayList getArrlPnPDriver(){
        return this.arrlPnPDriver;
    }
    
    /**
     * populates the PnP driver table in memory
     * @param arrlPnPDriver - list of PnP drivers already associated with the database
     */
    public void setPnPDriverArray(ArrayList arrlPnPDriver) {
        // Same clear-then-replace rule as setlTxtDriverArray, with the same effect when the
        // argument is the current list.
        this.arrlPnPDriver.clear();
        this.arrlPnPDriver = arrlPnPDriver;
    }
    
    public void cleanUnusedDirectoryFromRepository(){
        /*
         * The installer will remove unused directory from the repository
         */
        this.dvInputMod.setDB_DeviceDriver(this.arrlPnPDriver);
        this.dvInputMod.purgePnPDirectories();
        this.deviceDrvTxtmode.purgeTxtDirectories(getlTxtDriverArray());
    }
    
    
    /**
     * Runs through the PnP driver list and eliminates the ones that are similar and
     * have the older version.
     * @return true
     */
    public boolean removeRDM41PNPDrivers(){
        boolean bOldDrivers = true;
        RdmDebug.debug("In removePNPRDM41Drivers");
        ArrayList arlPreviousIDs  = new ArrayList();
        
        /*
         * strip through the drivers that have NOT been added into the DB yet
         */
        arlPreviousIDs = this.dvInputMod.removePreviousVersionOfRDMPnPDeviceDrivers();

        // The out-of-sync check runs only when no previous-version drivers were found. The two are
        // never combined in one pass.
        if(arlPreviousIDs != null && !arlPreviousIDs.isEmpty())
        {
            makeAndSetSQLStatementsToCleanPNPDBEntries(arlPreviousIDs);
        }else{
            arlPreviousIDs = this.dvInputMod.removeOutOfSyncRDMPnPDeviceDrivers();
            if(arlPreviousIDs != null && !arlPreviousIDs.isEmpty()){
                makeAndSetSQLStatementsToCleanPNPDBEntries(arlPreviousIDs);
            }
        }
        // Always returns true.
        return bOldDrivers;
    }
    
    /** private final void setarrlSQLDelPnPMfgIDs(ArrayList arrlSQLDelPnPMfgIDs)
     * sets a simple array of driver manufacturer IDs.
     * @param arrlSQLDelPnPMfgIDs
     */
    private final void setarrlSQLDelPnPMfgIDs(ArrayList arrlSQLDelPnPMfgIDs) {
        this.arrlMfgIDs = arrlSQLDelPnPMfgIDs;        
    }

    /** private final void setSQLDelPnPDrvStatements(ArrayList arrlSQLDelPnPDrvStatements)
     * sets the statements that delete PnP drivers by ID
     * @param arrlSQLDelPnPDrvStatements
     */
    private final void setSQLDelPnPDrvStatements(ArrayList arrlSQLDelPnPDrvStatements) {
        this.arrlPnPRemoveStatements = arrlSQLDelPnPDrvStatements;
    }

    /**
     * private final void setHasMapMfgID(HashMap hmSQLMfgIDsCount)
     * @param hmSQLMfgIDsCount - (manufacturerID, driver query) map
     */
    private final void setHasMapMfgID(HashMap hmSQLMfgIDsCount) {
        this.hmMfgIDToSQLQueries = hmSQLMfgIDsCount; 
    }
    
    public ArrayList getArrlMfgIDs() {
        return this.arrlMfgIDs;
    }
    /** public ArrayList getArrlPnPDBStatements();
     * 
     * ArrayList to access the ArrayList of statements
     * @return - valid arrayList of statements or null
     */
    public ArrayList getArrlPnPDBStatements(){
        return this.arrlPnPDBStatements;
    }
    
    public ArrayList getArrlRemovePnPDBStatements(){
        return this.arrlPnPRemoveStatements;
    }
    public HashMap getHmMfgIDToSQLQueries(){
        return this.hmMfgIDToSQLQueries;
    }
    
    /**
     * Returns a arrlTxtMDBStatements
     * @return arrlTxtMDBStatements - array of SQL statement that has ben previously processed for inserting text mode drivers OS information
     */
    public ArrayList getArrlTxtMDBStatements() {
        return this.arrlTxtMDBStatements;
    }

    /**
     * Returns PCI table statement that puts the driver into generic SCSI mode
     * @return attay of statements
     */    
    public ArrayList getArrlTxtMPCIDBStatements() {
        return this.arrlTxtMPCIDBStatements;
    }    
    
    /** public void setArrlTxtMDBStatements(String sTxtMDBStatements) 
     * contruction arraylist of database statements for inserting names, IDs and descriptions.
     * @param sTxtMDBStatements - restroed on this set attribute
     */
    public void setArrlTxtMDBStatements(String sTxtMDBStatements) {
        this.arrlTxtMDBStatements.add(sTxtMDBStatements);
            
    }
    /** public boolean removeEntryFromsetArrlTxtMDBStatements(String sTxtMDBStatements)
     * 
     * @param sTxtMDBStatements
     * @return boolean (a successful operation or a fail)
     */
    public boolean removeEntryFromsetArrlTxtMDBStatements(String sTxtMDBStatements) {
        boolean success = false;
        if(this.arrlTxtMDBStatements.contains(sTxtMDBStatements)){
            int iEntry = this.arrlTxtMDBStatements.indexOf(sTxtMDBStatements);
            this.arrlTxtMDBStatements.remove(iEntry);
            success = true;
        }
        return success;        
    }

    /**
     * Adds a PCI table statement to the list
     * @param sTxtMPCIDBStatements - statement to add
     */    
    public void setArrlTxtMPCIDBStatements(String sTxtMPCIDBStatements) {
        this.arrlTxtMPCIDBStatements.add(sTxtMPCIDBStatements);
    }
    
    /** public String getDescFromHashMapTxtDBStatement(String sDescription)
     * This returns the mappped db statement (fully formed) by its description as the key;
     * @param sDescription - the key which is the description of the driver
     * @return the mapped SQL statement
     * 
     */
    public String getDescFromHashMapTxtDBStatement(String sDescription) {
        String sTxtDBStatement= null;
        if(this.hmDescToTxtDBStatement.containsKey(sDescription))
        {
            sTxtDBStatement = (String) this.hmDescToTxtDBStatement.get(sDescription);
        }
        return sTxtDBStatement;
    }

    /**
     * removes description from the associated hashmap storage of SQL statements
     * @param sDescription - key of the hapamp dat that corresponds to the description
     */
    public void removeDescFromHashMapTxtDBStatement(String sDescription) {
        if(sDescription!=null)
        {
            this.hmDescToTxtDBStatement.remove(sDescription);
        }
    }
    /**
     * Store the SQL statement generated after reading the text mode driver information fields from the inf
     * @param sDescription - the index to this pair of identification field
     * @param sStatement - the SQL statement
     */    
    public void setHmDescToTxtDBStatement(String sDescription, String sStatement) {
        this.hmDescToTxtDBStatement.put(sDescription,sStatement);
    }    
    /** public ArrayList getArrlPnPMfgDBStatement()
     * @return statements adding manufacturers for PnP drivers
     */
    public ArrayList getArrlPnPMfgDBStatement() {
        return this.arrlPnPMfgDBStatement;
    }
    
    /** private final void cleanPCIDBStatementArray(String sCompareSelection)
     * Removes the PCI statements that contain the given selection
     * @param sCompareSelection string that selects the statements to remove
     */
    private final void cleanPCIDBStatementArray(String sCompareSelection) {
    	ArrayList arrlTMPCIDBStatements = getArrlTxtMPCIDBStatements();        
        ArrayList arrlSearchResult = new ArrayList();
        
        if(arrlTMPCIDBStatements != null ){
            for (int i=0;i<arrlTMPCIDBStatements.size();i++){
                String sTMPCIDBStatement = (String)arrlTMPCIDBStatements.get(i);
                // Keeps every statement that does not contain the selection. The filtered list
                // replaces the field.
                if(sTMPCIDBStatement.indexOf(sCompareSelection) <0){
                  arrlSearchResult.add(sTMPCIDBStatement);  
                }
            }
        }
        setTxtMPCIDBStatementsArray(arrlSearchResult);        
    }

    /** private final void setTxtMPCIDBStatementsArray(ArrayList arrlTxtMPCIDBStatements) 
     * resets arrlTxtMPCIDBStatements;
     * @param arrlTxtMPCIDBStatements
     */
    private final void setTxtMPCIDBStatementsArray(ArrayList arrlTxtMPCIDBStatements) {
        // Clearing first empties the list passed in when it is the same object as the field.
        // cleanPCIDBStatementArray always passes a new list, so it is not affected.
        this.arrlTxtMPCIDBStatements.clear();
        this.arrlTxtMPCIDBStatements = arrlTxtMPCIDBStatements;
    }
    

    /**
     * This method interprets the drvRecord.inf in the driver staging directory and copies the
     * drivers listed in it into the repository, then writes the rebuilt drvRecord.inf.
     * boolean - false if the record could not be read otherwise true
     */
    public boolean transferFilesToRepository() {
    	boolean bTransfer = true;
    	ArrayList arrlAlternativePathRecord = new ArrayList();
    	ArrayList arrlNewRepositoryRecord = new ArrayList();
    	String sDestination;
    	String sSourceDir;
    	
    	String sDestRoot = this.dvUtils.getSrcRoot();
    	String sAltPath = sDestRoot + InputModConstants.DRIVER_ALTERNATIVE_PATH;
    	/*
    	 * drop the temp rep image path into the class value (to be removed later);
    	 */
    	setSrcPath(sAltPath);
    	arrlAlternativePathRecord = IMFileSystem.readFile(sAltPath+File.separator+"drvRecord.inf");
    	
    	if(arrlAlternativePathRecord == null || arrlAlternativePathRecord.isEmpty()){
    	    return false;
    	}
    	String sSection ="TEXTMODE"; 
    	int iMySectionStart=0;
    	
    	for(int i=0;i<arrlAlternativePathRecord.size();i++){
    	    String sElement = (String)arrlAlternativePathRecord.get(i);
    		// Every line up to and including the [TEXTMODE] header is copied unchanged into the
    		// new record.
    		arrlNewRepositoryRecord.add(sElement);
    		if((sElement.indexOf(sSection))>0 && sElement.startsWith("[")){
    			iMySectionStart = i;
    			break;
    		}
    	}
    	// If there is no TEXTMODE header the whole file has already been copied and the loop below
    	// starts at line 1, adding those lines again.
    	iMySectionStart++;
  	
    	String sMyRepPath = getW32SrcPath();
    	String sMyRepDestPath = sMyRepPath + InputModConstants.DRVR_LOCAL_TXTMODE;
    	
    	/*
    	 * make the text mode driver path
    	 */
    	this.dvUtils.mkTxtPath();
    	
    	/*
    	 * true while processing the text mode section
    	 */
    	boolean bOriginatingTxt = true;
    	
    	/*
    	 * From the drvRecord.inf list the entry by field one and two.
    	 */
    	for(int i=iMySectionStart;i<arrlAlternativePathRecord.size();i++){
    		String sElement = (String)arrlAlternativePathRecord.get(i);
    		if(!isValidLine(sElement))
    		{
    			continue;
    		}
    		// The first header after TEXTMODE switches from text mode to PnP handling. Later lines
    		// are copied into the PnP repository path, and the header is kept in the record.
    		if(sElement.startsWith("[")){
    			sMyRepDestPath = sMyRepPath + InputModConstants.DRVR_LOCAL_PNP;
    			/*
    			 * Creates a fresh directory for the new set of upgrade drivers
    			 */
        		this.dvUtils.mkPnPPath();
    			bOriginatingTxt = false;
    			arrlNewRepositoryRecord.add(sElement);
    			continue;
    		}
    		/*
    		 * Get rid of the '\' at the beginning of the line 
    		 */
    		sElement = this.dvUtils.stripOffFront("\\",sElement);
    		// The first component after the stripped leading "\" names the staging directory. For
    		// example "a\x.zip" gives "a". A line without "\" throws.
    		String sDestinationDir = sElement.substring(0,sElement.indexOf("\\"));
    		sDestRoot = dvUtils.appendBackSlash(sMyRepDestPath);
    		sSourceDir = sDestRoot+ sDestinationDir;
    		/*
    		 * sDestination is the next available directory  repository path
    		 */
    		sDestination = this.dvUtils.findNextAvailableDir(bOriginatingTxt);
    		if(sDestination == null){
    		    // "a" is used when no directory is free.
    		    sDestination = "a";
    		}
    
    		// The rewritten entry keeps the rest of the path under the new directory. For example
    		// "a\sub\x.inf" with destination "c" becomes "\c\sub\x.inf".
    		String sNewRepRecord = sElement.substring(sElement.indexOf("\\")+1);
    		/*
    		 * Always append a trailing '\' for make the file to directory specification
    		 */
    		sDestRoot = dvUtils.appendBackSlash(sDestination);
    		sNewRepRecord = sDestRoot + sNewRepRecord;
    		/*
    		 * Place the leading '\' to make the absolute destination
    		 */
    		sNewRepRecord = this.dvUtils.prependBackSlash(sNewRepRecord);
    		// Entries whose copy fails are dropped from the rebuilt record.
    		if(this.dvUtils.copyTxtDriverFiles(sSourceDir,sDestination,bOriginatingTxt)){
    			arrlNewRepositoryRecord.add(sNewRepRecord);
    			continue;
    		}
    	}// end of for loop
    	/*
    	 * Rebuild the drvRecord.inf file in the image
    	 */
    	String sSrcDir = this.dvInputMod.getSrcRoot();
    	sSrcDir = sSrcDir + InputModConstants.DRVR_LOCAL_W32DRIVERS;
    	sSrcDir = this.dvUtils.appendBackSlash(sSrcDir);
    	String sDestRecord = sSrcDir+"drvRecord.inf";
    	// The rebuilt record is written even when every copy failed, so the file may then list
    	// only headers.
    	IMFileSystem.writeArrayToTxtFile(sDestRecord, arrlNewRepositoryRecord);
    	/*
    	 * reset the directory to it normal value
    	 */
    	setSrcPath(null);
    	return bTransfer;
    }
    
	/**
	 * Rebuilds the drvRecord.inf file from the text mode and PnP drivers in the database
	 */
	public void recreateDrvRecordInf() {

	    ArrayList arrlComposedRecord = new ArrayList();
		String sSrcDir = this.dvUtils.getSrcRoot();
		sSrcDir = sSrcDir + InputModConstants.DRVR_LOCAL_W32DRIVERS;
		sSrcDir = this.dvUtils.appendBackSlash(sSrcDir);
		String sDrvRecordInfpath = sSrcDir+"drvRecord.inf";
	
		/* add heading to the drvRecord.inf */
		arrlComposedRecord.add("#Final Install configuration after upgrade");
		arrlComposedRecord.add("");
		arrlComposedRecord.add("[TEXTMODE]");
		
		/* complie the textmode drivers */
		ArrayList arrlDriverGroup = wniInstallDataSet.deviceDriverQuery("Select * from TextModeDriver","com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr");
		DeviceDrvTxtmodeInputMod deviceDrvTxt = new DeviceDrvTxtmodeInputMod();
		/*
		 * Reform the drvRecord.inf record file
		 */
		ArrayList arrlRecordInfComp = null;
		// When the TextModeDriver table is empty, nothing is written, even if PnP drivers exist.
		if(!arrlDriverGroup.isEmpty()){
		    deviceDrvTxt.setDB_DeviceDriver(arrlDriverGroup);
		    arrlRecordInfComp = deviceDrvTxt.createTextMDrvRecordInf();
		    if(IMFileSystem.assertNotNull(arrlRecordInfComp) && !arrlRecordInfComp.isEmpty()){
		        arrlComposedRecord.addAll(arrlRecordInfComp);
			}
		    arrlRecordInfComp =  null;

		    /* add the section of 'PNP' driver */
		    arrlComposedRecord.add("[PNP]");
		
		    /* compile the PnP drivers */
		    arrlDriverGroup = wniInstallDataSet.deviceDriverQuery("Select * from DeviceDrivers","com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
		    DeviceDrvInputMod deviceDrvInputMod = new DeviceDrvInputMod();
		    if(!arrlDriverGroup.isEmpty()){
		        deviceDrvInputMod.setDB_DeviceDriver(arrlDriverGroup);
		        arrlRecordInfComp = deviceDrvInputMod.createPnPDrvRecordInf();
		        if(IMFileSystem.assertNotNull(arrlRecordInfComp) && !arrlRecordInfComp.isEmpty()){
		            arrlComposedRecord.addAll(arrlRecordInfComp);
			    }
		        // The file is written only when the DeviceDrivers table is also non-empty.
		        IMFileSystem.writeArrayToTxtFile(sDrvRecordInfpath,arrlComposedRecord);
		    }
  		}
	}
    /**
     * Deletes the older PnP driver from the database and its manufacturer
     * when no other driver refers to it.
     */       
    private final void deleteOlderPNPDriverInDB(String sLongKey) {
        if(sLongKey !=null && sLongKey.length()>0){
            String sSQLDelPnPDrvStatement = this.dvInputMod.composeDBDeleteStatement(sLongKey);            
            // The manufacturer ID must be read before the delete, while the driver's data is still
            // available.
            int iReferenceID = this.dvInputMod.currentMfgID(sLongKey);
            wniInstallDataSet.deviceDriverUpdateNow(sSQLDelPnPDrvStatement);
            //get mfg ID
            String sSQLMfgStatement = this.dvInputMod.composeMfgDBQueryStatement(iReferenceID);
            if(sSQLMfgStatement !=null){
                ArrayList arlSQLCountMfgStatement = wniInstallDataSet.deviceDriverQuery(sSQLMfgStatement,"com.ibm.rdm.tim.timinput.DBGetDeviceDriver");
                // The manufacturer row is deleted only when no remaining driver refers to it.
                if(arlSQLCountMfgStatement == null || arlSQLCountMfgStatement.isEmpty()){
                    //delete the mfg foign table line.
                    sSQLMfgStatement = this.dvInputMod.composeMfgDBDeleteStatement(iReferenceID);
                    wniInstallDataSet.deviceDriverUpdateNow(sSQLMfgStatement);
                }
            }
        }
    }

    /*
     * deletePhysicalPNPDriver
     */

    private final void deletePhysicalPNPDriver(String sRemovePNPDrivers, boolean bDeleteDir) {
        //remove the associated physical direcotories
        ArrayList arlRemovePNPDriverDirectories  = new ArrayList(); 

        if(sRemovePNPDrivers != null)
            arlRemovePNPDriverDirectories.add(sRemovePNPDrivers);
        this.dvUtils.removeDirs(arlRemovePNPDriverDirectories,bDeleteDir); 
    }
    /**
     * removes the text mode driver from the database and the corresponding PCI table
     */
    private final void deleteTxtModeDriverInDBs(ArrayList arrlTxtModeIDs) {
        String sSQLDelPnPDrvStatements;
        String sSQLDelPnPPCIStatements;
        if(arrlTxtModeIDs!=null && !arrlTxtModeIDs.isEmpty())
            for(int i=0;i<arrlTxtModeIDs.size();i++){
                int iReferenceID =  ((Integer)arrlTxtModeIDs.get(i)).intValue();
                sSQLDelPnPPCIStatements = "Delete from TextModePciId where referenceId = "+iReferenceID;
                wniInstallDataSet.deviceDriverUpdateNow(sSQLDelPnPPCIStatements);
                sSQLDelPnPDrvStatements = "Delete from TextModeDriver where id ="+iReferenceID;
                wniInstallDataSet.deviceDriverUpdateNow(sSQLDelPnPDrvStatements);
            }
    }
    /**
     * removes the corresponding drivers and mfg table entry if there is any;
     * @return
     */    
    public boolean removeRDM41TxtModeDrivers() {
        boolean bOldDrivers = true;
        RdmDebug.debug("In removeRDM41TxtModeDrivers");
        ArrayList arlNonSessionTextIDs  = new ArrayList();
        
        arlNonSessionTextIDs = this.deviceDrvTxtmode.removePreviousVersionOfRDMDrivers(getlTxtDriverArray());
        RdmDebug.debug("In removeRDM41TxtModeDrivers" + arlNonSessionTextIDs);        
        
        // A null result means the lookup failed, so no rows are deleted. The hal file is cleaned
        // in both cases.
        if(arlNonSessionTextIDs != null){
            /*used to delete from old references*/
            deleteTxtModeDriverInDBs(arlNonSessionTextIDs);
        }else{
            //error calling method
            bOldDrivers = false;
        }
        /*
         * Wipe off the entries in the hal.properties file
         */
        cleanWniHalPropertyFile();
    	return bOldDrivers;
    }
	
	/**
	 * Updates the hal property file by associating a Key (Description of the device) with the LCA file path
	 * 
	 * @param mfgBasePropArray
	 * @param iTransferOS - OS type
	 * @param sDescription - key mapped as the description to the DB
	 * @param txtmodLCAParms - the Text mode hardware information for the particular driver in group
	 */
    private final boolean updateWniHalPropertyFile(Properties mfgBasePropArray,
                                            int iTransferOS,
                                            String sDescription,
                                            TxtModeLCAParms txtmodLCAParms) 
    {
        
        
        String sLCAFilePath = txtmodLCAParms.getLCAFilePath();
        this.dvUtils.fndFile(sLCAFilePath);
        String sSubDescription = "";
        // Spaces become dots and quotes are removed, to match the key form used in the property
        // set.
        sSubDescription = this.dvUtils.subSpaceWithDots(sDescription);
        /*Clean the double quote in the description before checking the description of the 
        property*/
        sSubDescription = this.dvUtils.cleanQuotesFromDescription(sSubDescription);

        String sDotDescription = (String)mfgBasePropArray.getProperty(sSubDescription);
        // OS code 1 maps to 2, code 2 maps to 4, and anything else maps to 7. This converts the
        // driver OS code into the hal file's value.
        int iTextOS = 7;
        if(iTransferOS == 1){
            iTextOS = 2;
        }else if(iTransferOS == 2){
            iTextOS = 4;
        }
        if(sDotDescription != null){
            // A value holding several descriptions separated by commas produces one hal entry per
            // description. A leading comma is not split, because the check is indexOf > 0.
            if(sDotDescription.indexOf(",")>0){
                //break the parts up
                StringTokenizer  str = new StringTokenizer(sDotDescription,",");
                while(str.hasMoreTokens()){
                    sDescription = str.nextToken();
                    this.deviceDrvTxtmode.updateHalPropertyFile(sDescription,txtmodLCAParms.getDriverFilePath(),txtmodLCAParms.getLCAFile(),iTextOS,false); 
                    
                }
            }else{
                this.deviceDrvTxtmode.updateHalPropertyFile(sDotDescription,txtmodLCAParms.getDriverFilePath(),txtmodLCAParms.getLCAFile(),iTextOS,false);
            }
        }
        return true;
    }
    /**
     * Fetch the SQL statement that performs these actions
     * @param arlMyNonSessionIDs
     */

    	private final void makeAndSetSQLStatementsToCleanPNPDBEntries(ArrayList arlMyNonSessionIDs) {

    		String sSQLDelPnPDrvStatements;
    		
    		int iReferenceID;
    		ArrayList arlSQLDelPnPDrvStatements = new ArrayList();
    		ArrayList arlSQLDelPnPMfgIDs = new ArrayList();
    		HashMap hmSQLDelPnPMfgIDs = new HashMap();
    		
    		if(IMFileSystem.assertNotNull(arlMyNonSessionIDs)){
    			/*
    			 * from the known PnP drivers found in the database, obtain their Mfg Reference IDs
    			 */
    			for (int i=0;i<arlMyNonSessionIDs.size();i++){
    				iReferenceID =  ((Integer)arlMyNonSessionIDs.get(i)).intValue();
    				sSQLDelPnPDrvStatements = InputModConstants.DELETE_FR_DEVICEDRIVER_DB_PRIME_ID;
    				sSQLDelPnPDrvStatements = sSQLDelPnPDrvStatements.concat(iReferenceID+"");
    				int iMfgCode = this.dvInputMod.getHmIDToMfgCode(iReferenceID);
    				Integer iCode = new Integer(iMfgCode);
    				
    				// Each manufacturer ID is listed once, however many of its drivers are
    				// removed.
    				if(!arlSQLDelPnPMfgIDs.contains(iCode)){
    					//if not in arrSQL Delmfg - then add it or else...
    					arlSQLDelPnPMfgIDs.add(iCode);
    				}   				
    				arlSQLDelPnPDrvStatements.add(sSQLDelPnPDrvStatements);    				
    			}
    		}
    		for (int i=0;i<arlSQLDelPnPMfgIDs.size();i++){
    			iReferenceID =  ((Integer)arlSQLDelPnPMfgIDs.get(i)).intValue();
    			sSQLDelPnPDrvStatements = InputModConstants.SELECT_FROM_DEVICEDRIVER_DB_WHERE_DRV_MFGID;
    			sSQLDelPnPDrvStatements = sSQLDelPnPDrvStatements.concat(iReferenceID+"");
    			// The keys are the Integer manufacturer IDs. Each maps to the query that counts
    			// that manufacturer's remaining drivers.
    			hmSQLDelPnPMfgIDs.put(arlSQLDelPnPMfgIDs.get(i),sSQLDelPnPDrvStatements);
    		}    				
    		setHasMapMfgID(hmSQLDelPnPMfgIDs);
    		setSQLDelPnPDrvStatements(arlSQLDelPnPDrvStatements); 
    		setarrlSQLDelPnPMfgIDs(arlSQLDelPnPMfgIDs);
    	}

    /**
     * Removes all property entries from the hal.properties file, keeping only
     * comment and blank lines.
     */
    private final void cleanWniHalPropertyFile() {
        String sImageTag = RdmSystemValues.getRepository();
        String sHalFileTag  = sImageTag + InputModConstants.DRVR_REPOSITORY_HAL_IMAGEDIR;
        sHalFileTag = this.dvUtils.appendBackSlash(sHalFileTag);
        String sHalFilePath  = sHalFileTag+"hal.properties";
        ArrayList arrlBridge = new ArrayList();
        ArrayList arrlWriteFileArray = new ArrayList();
        
        arrlBridge = IMFileSystem.readFile(sHalFilePath);
        if(arrlBridge != null){
            for(int i=0;i<arrlBridge.size();i++){
              String sElement = (String)arrlBridge.get(i);
              // Every property line is dropped. Only blank and comment lines, meaning those
              // starting with "#" or ";", are written back.
              if(isValidLine(sElement))
              {
                  continue;
              }
              arrlWriteFileArray.add(sElement);
            }
            IMFileSystem.deleteFile(sHalFilePath);
            // A trailing empty line is always appended.
            arrlWriteFileArray.add("");
            IMFileSystem.writeArrayToTxtFile(sHalFilePath, arrlWriteFileArray);
        }
    }

    /**
     * Takes a list of correlation between the descriptions and searches DB to 
     * place original RDM drivers in different OS(s)
     * @param arrlTxtModeDescriptor
     * @return a list of ID in the TextModeDriver Table
     */
    public ArrayList findVersionInRecentlyAddedDrivers(ArrayList arrlTxtModeDescriptor) {
        RdmDebug.debug("&&&&&&&&&&&In findVersionInRecentlyAddedDrivers.");
        ArrayList arlPreviousIDs = new ArrayList();
        ArrayList arlMyOSType = new ArrayList();
        for(int i=0;i<arrlTxtModeDescriptor.size();i++){
            String sDescriptor = (String) arrlTxtModeDescriptor.get(i);
            if(sDescriptor == null) continue;
            
            // Descriptors look like "a=b='<os>'". The third "="-separated field must exist, or
            // nextToken throws. Only quoted values are kept, with the quotes removed.
            StringTokenizer scTempTokens = new StringTokenizer(sDescriptor, "=");
            if(scTempTokens.hasMoreTokens()){
                String sOSType = null;
                scTempTokens.nextToken();  // skip field one
                scTempTokens.nextToken();  // skip field two
                sOSType = scTempTokens.nextToken().trim();
                if(sOSType != null && sOSType.startsWith("'") && sOSType.endsWith("'")){
                    /* clean off quote */
                    String sDesc = this.dvUtils.stripOffBack("'" ,sOSType);
                    sDesc = this.dvUtils.stripOffFront("'" ,sDesc);
                    RdmDebug.debug("&&"+sDesc);
                    arlMyOSType.add(sDesc);
                    
                }
            }
        }
        RdmDebug.debug("Finished getting the descriptions from shipped drivers.");
        arlPreviousIDs = this.deviceDrvTxtmode.extractDriverInfoFromDataBaseEntries(arlMyOSType,getlTxtDriverArray());
        return arlPreviousIDs;
    }


    public void removeLCAFiles() {
        RdmDebug.debug("In removeLCAFiles");        
        String sPath = this.dvUtils.mkTxtPath();
        sPath +=InputModConstants.DRVR_TXTMODE_LCA_PATH;
        RdmDebug.debug("In removeLCAFiles + sPath ="+sPath);
        this.dvUtils.delDir(sPath);
        String sImageRoot = this.dvUtils.getImageRoot();
        sPath = sImageRoot+"lca.zip";
        RdmDebug.debug("In removeLCAzip + sPath ="+sPath);
        IMFileSystem.deleteFile(sPath);
    }
    /*
     * This instance removes all the staging directory for drver import
     * both txtmode and pnp drivers.
     */
    public void removeDrveImportTree(){
        String sDestRoot = this.dvUtils.getSrcRoot();
        String sAltPath = sDestRoot + InputModConstants.DRIVER_ALTERNATIVE_PATH;
        ArrayList arrlTemp = new ArrayList();
        String sTxtMode = sAltPath+InputModConstants.DRVR_LOCAL_TXTMODE;
        RdmDebug.debug("In removeDrveImportTree + sTxtMode ="+sAltPath);
        arrlTemp = IMFileSystem.listDirFile(sTxtMode);
        if(arrlTemp!=null){
            for(int i=0;i<arrlTemp.size();i++){
                String sTempPath = (String)arrlTemp.get(i);
                RdmDebug.debug("In removeDrveImportTree + sTempPath ="+sTempPath);
                RdmUtil.deleteTree(sTempPath);
            }
        }
        String sPnP = sAltPath+InputModConstants.DRVR_LOCAL_PNP;
        if(arrlTemp!=null){
            arrlTemp.clear();
        }
        arrlTemp = IMFileSystem.listDirFile(sPnP);
        if(arrlTemp!=null){
            for(int i=0;i<arrlTemp.size();i++){
                String sTempPath = (String)arrlTemp.get(i);
                RdmDebug.debug("In removeDrveImportTree + sTempPath ="+sTempPath);
                RdmUtil.deleteTree(sTempPath);
            }
        }
    }
    
    public void  removeOtherDirs() {
        RdmDebug.debug("In removeOtherDirs");        
        String sTxtPath = this.dvUtils.mkTxtPath();
        String sPath = sTxtPath;
        sPath +=InputModConstants.DRVR_LOCAL_TXTMODE_NET;
        RdmDebug.debug("In removeOtherDirs + sPath ="+sPath);
        this.dvUtils.delDir(sPath);
        sPath = sTxtPath;
        sPath +=InputModConstants.DRVR_LOCAL_TXTMODE_W2K;
        RdmDebug.debug("In removeOtherDirs + sPath ="+sPath);
        this.dvUtils.delDir(sPath);
        sPath = sTxtPath;
        sPath +=InputModConstants.DRVR_LOCAL_TXTMODE_XP;
        RdmDebug.debug("In removeOtherDirs + sPath ="+sPath);
        this.dvUtils.delDir(sPath);
        sPath = this.dvUtils.appendBackSlash(sTxtPath);
        sPath =sPath+"txtsetup.oem";
        RdmDebug.debug("In removeOtherDirs + sPath ="+sPath);
        IMFileSystem.deleteFile(sPath);
    }
    
    public ArrayList updateMfgDataBase(ArrayList arrlDB_MfgStatement){
        if(arrlDB_MfgStatement == null)
            return null;
        ArrayList arrlCompilation = new ArrayList();
        // DB statement generated for the manufacturer will have the primary ID value directly.
        for(int i=0;i<arrlDB_MfgStatement.size();i++){
            String sOriginMfgStatement = null;
            String sMfg = null; 
            sOriginMfgStatement = (String)arrlDB_MfgStatement.get(i);
            // The manufacturer name is the text between the first two single quotes of the
            // statement, after trimming what follows the first quote. A statement with fewer than
            // two quotes throws.
            sMfg = sOriginMfgStatement.substring(sOriginMfgStatement.indexOf("'")+1).trim();
            sMfg = sMfg.substring(0,sMfg.indexOf("'"));
            RdmDebug.debug("In updateMfgDataBase... element ="+sMfg);
            // Existing manufacturers get no insert; their database key, read by
            // listExistingMfgFrDB, is recorded in hmMfg for substituteMfgID.
            if( this.dvUtils.findSimilarOccurranceInAnArray(sMfg,this.arrlAllMfg)){
                //record present in DB so no need to add the MFG again in the DB.
                this.hmMfg.put(sMfg,new Long(this.dvInputMod.getMfgID_FromStoredHashMap(sMfg)));
            }else{
                Long lNewMfgkey = new Long(getLastMfgKeyUsed());
                this.hmMfg.put(sMfg,lNewMfgkey);
                // The "%1" placeholder receives the new key, and the same key is recorded in hmMfg
                // for substituteMfgID.
                arrlCompilation.add(RdmUtil.sqlSubstituteSubstring(sOriginMfgStatement,"%1",lNewMfgkey.toString()));
            }
        
        }//end for
        return arrlCompilation;
    }
    /**
     * replace %1 in driver table statements with the manufacturer key
     * @param arrlDBStatements
     * @return
     */
    public ArrayList substituteMfgID(ArrayList arrlDBStatements) {
        if(arrlDBStatements == null)
            return null;

        ArrayList arrlCompilation = new ArrayList();
        Long iMfgID;
        
        String sToken = ";";
        
        for(int i=0;i<arrlDBStatements.size();i++){
            String sTokenizedStatement = (String)arrlDBStatements.get(i);
            // The input has the form "<mfg>;<statement>". The part after the first ";" is the
            // statement, for example "Acme;insert ... %1" gives "insert ... %1".
            String sTokenMfg = sTokenizedStatement.substring(sTokenizedStatement.indexOf(";")+1);
            StringTokenizer stOuput = new StringTokenizer(sTokenizedStatement, sToken);
            if(stOuput.hasMoreElements()){
                String sMfg =stOuput.nextToken();
                RdmDebug.debug("In substituteMfgID... element ="+sMfg+" db statement = "+sTokenMfg);
                if(sMfg != null) {
                    // A manufacturer missing from hmMfg returns null, and the unboxing below
                    // throws NullPointerException.
                    iMfgID = (Long)this.hmMfg.get(sMfg);
                    arrlCompilation.add(RdmUtil.sqlSubstituteSubstring(sTokenMfg,"%1",new Long(iMfgID.longValue()).toString()));
                }
            }
        }//end for
        return arrlCompilation;
    }

    /*
     * <p><b>Method :</b>gatherTextModeTreeList</p>
     * <p><b>Description :  Fetches a list of existing data folder under the given text mode directory</b></p>
     * <p><b>param:	path of where to check for the driver. </b></p>
     * <p><b>return : list of folder names </b></p>
     */
    public ArrayList gatherTextModeTreeList(String sRootOfTxtMode) {
        
        ArrayList arrlMyList = new  ArrayList();
        ArrayList arrlDriverFileFolders = new  ArrayList();

        if(sRootOfTxtMode == null)
            return null;
        
        File fList = new File(sRootOfTxtMode);
        // A path that is not a directory gives an empty list rather than null.
        if(fList.isDirectory())
            arrlMyList = IMFileSystem.listDirFile(sRootOfTxtMode);
        if(arrlMyList != null){
            for(int i=0;i<arrlMyList.size();i++){
                String sWalker = (String)arrlMyList.get(i);
                if(IMFileSystem.isDir(sWalker)){
                    RdmDebug.debug("gatherTextModeTreeList()[ "+i+"] = "+sWalker);
                    arrlDriverFileFolders.add(sWalker);
                }            
            }
            
        }
            
        return arrlDriverFileFolders;
    }

    /*
     * <p><b>Method :</b>doUpdateOfDrvInfoFile</p>
     * <p><b>Description :  Updates the DrvInfo.ini file under the root directory of each text mode directory</b></p>
     * <p><b>param:	arrlMyList - list of text mode directories</b></p>
     * <p><b>return : boolean - result of the last update</b></p>
     */
    public boolean doUpdateOfDrvInfoFile(ArrayList arrlMyList) {
        
        boolean bSuccess = true;
        String sDirPath = null;
        String sInfPath =null; 
        
        if(arrlMyList == null)
            return false;

        for(int i=0;i<arrlMyList.size();i++){
            sDirPath = (String)arrlMyList.get(i);
            sInfPath = sDirPath + File.separator+"DrvInfo.ini";
            RdmDebug.debug("doUpdateOfDrvInfoFile.dirPath "+sInfPath);
            // Only the last file's result is returned; earlier failures are overwritten.
            bSuccess = this.dvUtils.updateFileString(sInfPath,"8836::8489-8482::8487-8648::8488",true);
        }
        return bSuccess;
    }
    
    public ArrayList getAllDBStatemens() {        
        return arrlAllDBCollection;
    }
    
    
    /**
   	 * Construction of the class
   	 */
   	private final void initFields() {
   		wniInstallDataSet	= null;
     	arrlDrvRecord		= new  ArrayList();
     	sW32DrvPath			= null;
     	this.arrlAllMfg	    = new  ArrayList();
     	this.arrlTextDriver	= new  ArrayList();
     	this.arrlPnPDriver	= new  ArrayList();
    	// All key counters start at 0 until set, so the first keys handed out are 0 unless the
    	// setters are called.
    	lLast_MfgKey		= 0;
     	lLast_DeviceKey		= 0;
     	lLast_TextModeKey	= 0;
     	bInitExistingDB		= false;
     	arrlW2kTxtMDir		= new ArrayList();
     	arrlXPTxtMDir		= new ArrayList();
     	arrlDNetTxtMDir		= new ArrayList();
     	hmDirToOS			= new HashMap();
     	hmDirToActualOS		= new HashMap();
     	arrlPnPRemoveStatements = new ArrayList();
     	arrlPnPDBStatements	= new ArrayList();
     	hmMfgIDToSQLQueries	= new HashMap();
     	arrlMfgIDs			= new ArrayList();
     	arrlTxtMDBStatements= new ArrayList();
     	arrlTxtMPCIDBStatements= new ArrayList();
 		hmDescToTxtDBStatement = new HashMap();
 		arrlPnPMfgDBStatement = new ArrayList();
 		hmDescToPrimID = new HashMap();
 		hmMfg = new HashMap();
 		arrlAllDBCollection = new ArrayList();
    }
    
    
    /**
     * <p><b>Method :</b>setArrlRecordInf</p>
     * <p><b>Description :   Updates the attribute of this operation</b></p>
     * @param arrlNewRecordInf - new record for the drvRecord.inf file
     * <p><b>param:	arrlNewRecordInf</b></p>
     */
    private final void setArrlRecordInf(ArrayList arrlNewRecordInf) {
        this.arrlDrvRecord = arrlNewRecordInf;
    }
    
    
    /**
     * <p><b>Method :</b>getArrlRecordInf</p>
     * <p><b>Description :  Retrieves array content of the RecordInf File also populated in the array</b></p>
     * <p><b>return : ArrayList - return the ArrayList that contains the content of the drvRecord.inf file</b></p>
     */
    public ArrayList getArrlRecordInf() {
        return this.arrlDrvRecord;
    }

    /**
     * Creates the service with empty collections.
     */
    public DeviceDrvDataBaseInit()
    {
        initFields();
    }    
}

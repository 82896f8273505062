/*
 * Imports textmode device drivers described by a txtsetup.oem file into a local txtmode
 * repository, builds their database records, and writes the per-OS merged txtsetup.oem, LCA files
 * and hal.properties entries. processNewFile reads and parses the new file into static section
 * lists and maps. importDriver checks the resulting descriptions and PCI ids against what the
 * database holds and builds one TxtModeDBParms with LCA data per description. A
 * finishingDriverImport method then merges the new sections into each OS's base file, renumbering
 * disk tags and renaming clashing sections, writes the files and copies the driver. Nearly all
 * working state is static and shared with the dvTxtEdit and dvUtils helpers, which a setInit
 * method must create first, and resetArrays clears that state at the start of each new file;
 * removal, upgrade, rebuild and archive methods reuse the same state and helpers.
 */
package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.wni.DBGetTxtModeLCAParms;
import com.ibm.rdm.template.wni.PanelDrivers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Instance fields hold per-run flags, counters and upgrade maps, while parsed file contents,
 * descriptions and lookup maps are static, so every instance and every static helper sees one set
 * of parse results and two imports running together would overwrite each other's state.
 */
public class DeviceDrvTxtmodeInputMod implements Serializable
{
  /**
   * Helpers shared by all instances; a setInit method or the two setters must assign them before
   * any parsing, since static methods such as verifyTxtSetupDotOEM and setSrcPath call dvUtils
   * directly.
   */
  protected static DeviceDrvTxtmodeEditInputMod 	dvTxtEdit = null;
  protected static DeviceDrvrUtilsInputMod 			dvUtils = null;
  /**
   * Section reader shared by the static helpers; getKeyValueDesc and isSectionInFile use its
   * verifySectionName to match a line against a section name, and the inf readers use its profile
   * and section lookups.
   */
  protected static ParseKeyValuePairFile 			parseInfFile = new ParseKeyValuePairFile();

  /**
   * First number used when disk tags are renumbered as d<number>; appendDiskSectArray starts from
   * it on every call and only setNextIndex moves it, to one past the number given.
   */
  private static int 				index = 1;
  /**
   * Last tag number handed out by the most recent appendDiskSectArray call, e.g. 3 after renaming
   * three lines starting at d1.
   */
  private static int 				iIndxEnd = index;
  /**
   * Index of the first line after the section most recently read by getKeyValueDesc, stored
   * through setArrayCounter.
   */
  private static int 				iArrayCount = 0;
  /**
   * Count bumped by replaceDx once per rewritten line and once more for the blank line that
   * follows each section.
   */
  private static int 				iNextArrIndx = 0;
  /**
   * Known section names; workOnArrayList treats entries 0, 1 and 2 as the disks, defaults and scsi
   * sections, and verifyTxtSetupDotOEM only accepts a file that mentions entry 0.
   */
  private static String[]			saSection = InputModConstants.DRVR_TEXTMODE_KNOWN_SECTION;
  /**
   * Last tag string built by getNextDx.
   */
  protected static String 			sNextD = null;
  /**
   * Merged section contents for the output file: appendNewArrays fills the defaults, disk and scsi
   * lists through their setters, and combineAll writes them under [Defaults], [Disks] and [scsi].
   */
  private static ArrayList			arrlDefaultSect = new ArrayList();
  private static ArrayList 			arrlDiskSect = new ArrayList();
  private static ArrayList 			arrlScsiSect = new ArrayList();
  /**
   * Files sections of the new file after tag substitution, each as its title, the rewritten lines
   * and a blank line; isSubstitueDxOK fills it and combineAll appends it after the base sections.
   */
  private static ArrayList			arrlNewInput = new ArrayList();
  /**
   * Keys from the new file's [scsi] lines or from its computer section, each naming a
   * Files.scsi.<key> or Files.computer.<key> section that isSubstitueDxOK must find.
   */
  private static ArrayList			arrlSectnKeys = new ArrayList();
  /**
   * Left-hand names of the new file's [Defaults] lines, which fndAltSectionInDefault searches for
   * further sections holding keys.
   */
  private static ArrayList			arrlAltSectnKeys = new ArrayList();
  /**
   * Bracketed section titles of the new file, as listed by dvTxtEdit.listAllSectionTitles.
   */
  private static ArrayList			arrlListAllSectn =  new ArrayList();
  /**
   * Section titles of the base file; combineAll and mergeComputerDesc remove titles from it as
   * they emit them so that none is written twice.
   */
  private static ArrayList			arrlListAllSectB = new ArrayList();
  private static ArrayList			arrlMergeAllSectBn = new ArrayList();
  /**
   * Titles of the sections already rebuilt from the new file; findRemainingSect leaves these out
   * when collecting the new sections still to be copied verbatim.
   */
  private static ArrayList			arrlWorkingSectList = new ArrayList();
  /**
   * Lines of the current per-OS base txtsetup.oem; combineAll reads base section contents from it.
   */
  private static ArrayList			arrlBaseFile = new ArrayList();
  /**
   * Lines of the new txtsetup.oem, first stored by verifyTxtSetupDotOEM and then replaced with the
   * filtered lines by processNewFile.
   */
  private static ArrayList			arrlNewFile = new ArrayList();
  /**
   * Final lines to write as the merged txtsetup.oem, set by combineAll, combineBaseArrays or
   * recontructTxtsetupOEM.
   */
  private static ArrayList			arrlComboFinal = new ArrayList();
  /**
   * Section contents of the base file, supplied through the protected setters; appendNewArrays
   * appends the new file's renumbered and renamed lines to them.
   */
  private static ArrayList			arrlDiskSectBase = new ArrayList();
  private static ArrayList			arrlDefaultSectBase = new ArrayList();
  private static ArrayList			arrlScsiSectBase = new ArrayList();
  /**
   * The new file's own [Disks] lines as rewritten by parseDiskSect, [Defaults] lines as read and
   * [scsi] lines with trailing fields trimmed.
   */
  private static ArrayList			arrlDiskSectNew = new ArrayList();
  private static ArrayList			arrlDefaultSectNew = new ArrayList();
  private static ArrayList			arrlScsiSectNew = new ArrayList();
  /**
   * Driver list handed in by updateTxtmodeDrivers.
   */
  private static ArrayList			arrlTxtDriverUpgrade = new ArrayList();
  /**
   * Maps each disk tag of the new file, as written before its '=', to the d<number> tag it gets in
   * the merged file; replaceDx rewrites files-section lines through it.
   */
  private static HashMap			hmDx = new HashMap();
  protected static boolean			bErr = false;
  /**
   * Full path of the file found by the last successful validateDir.
   */
  private static String				sFilePath = null;
  private static String				sRepositoryRoot = null;
  /**
   * Target directory name of the driver being imported, set by processNewFile and read by
   * parseDiskSect and the inf path builders.
   */
  private static String				sDrvrDirectory = null;
  /**
   * File names with a three-letter extension from the files section being read; gatherLCAFileInfo
   * clears and refills it for each description.
   */
  private static ArrayList			arrlDriverFiles = new ArrayList();
  /**
   * Descriptions from the new file's [scsi] section, quotes kept, one per device; importDriver may
   * narrow it to the best fits.
   */
  private static ArrayList			arrlSCSIDesc = new ArrayList();
  /**
   * LCA parameter objects added by setTxtModeLCAParmsObject.
   */
  private static ArrayList			arrlLCAFileObjects = new ArrayList();
  /**
   * One TxtModeDBParms per description, built by buildSQLAndLCAFileData and consumed in groups by
   * createLCAFile and createXPTextmodeFile.
   */
  private static ArrayList			arrlDBTxtModeObjects = new ArrayList();
  /**
   * Descriptions from the computer section; combineAll clears it after use, so
   * arrlTempComputerDescHolder keeps a copy for the next OS pass.
   */
  private static ArrayList			arrlComputerDesc = new ArrayList();
  /**
   * True while the driver is treated as a scsi driver; it turns false when the scsi section is
   * missing or a computer section supplies the keys, and it chooses the files sections,
   * description list and LCA layout used.
   */
  private static boolean			bSCSI = true;
  /**
   * Directory of the new txtsetup.oem without a trailing separator, as set by setSrcPath.
   */
  private static String				sDriverSrcPath;
  /**
   * Tag file name taken from the last parsed [Disks] line.
   */
  private static String				sTagFile = null;
  /**
   * Version read from the last inf file by getInformationFromInfFile.
   */
  private static String				sVersion = null;
  private static String				sInfFile = null;
  /**
   * Every inf name seen since the last resetArrays, in order; gatherLCAFileInfo uses the first one
   * added during its own call and falls back to entry 1.
   */
  private static ArrayList			arrlInfFiles = new ArrayList();
  private static ArrayList			arrlPCI = new ArrayList(); //collect the PCI hardware ids for a scsi device
  /**
   * Names that become [Config.<name>] sections in the merged file when neither file has that
   * section; setNewConfigSection keeps each name once.
   */
  private static ArrayList 			arrlNewConfigSection = new ArrayList();
  /**
   * OS bit value of the driver imported from the console, set by setIOSSupported and used by
   * mkJar().
   */
  private static int				iOSTypeThisDriverSupport = 0;
  /**
   * Maps a disk tag to the driver directory path built for it by parseDiskSect, ending in a
   * separator.
   */
  private static HashMap 			hmPathToDx = new HashMap();
  /**
   * The same paths as hmPathToDx, in the order found.
   */
  private static ArrayList			arrlDriverFilePath = new ArrayList();
  /**
   * Maps each description (the value of a [scsi] line) to its key.
   */
  private static HashMap			hmNewTxtDrvrScsiValues = new HashMap();
  /**
   * Maps each computer description to its key, filled by parseArrayForKeys.
   */
  private static HashMap			hmComputerDescToKey = new HashMap();
  /**
   * Manufacturer name from the inf strings section; iMfg is the manufacturer number written into
   * each database record.
   */
  private static String				sMfg;
  private static int				iMfg;
  /**
   * Database entries gathered by addDB_EntryToArray.
   */
  private static ArrayList 			arrlDB_Entries = new ArrayList();
  /**
   * Maps a cleaned description to the primary id of the database driver using it;
   * getPrimaryIDFr_Description, and so entryExists, read it.
   */
  private static HashMap 			hmPrimeIDToPCI_dbTABLE = new HashMap();
  /**
   * Maps primary id to OS bit value and is read by isDriverSupportingSameOS.
   */
  private static HashMap 			hmPrimeIDToOSType = new HashMap();  //used by driver import
  /**
   * Maps primary id (Integer) to description.
   */
  private static HashMap			hmPrimeIDToDescription = new HashMap();
  /**
   * Set when a driver has more than one description; finishingTxtDriverRemove keeps the archives
   * while it is set, and arrlMoreDesc holds the list shown to the user.
   */
  private static boolean			bHasMoreDesc = false;
  private static ArrayList			arrlMoreDesc = new ArrayList();
  /**
   * Maps description to version, as handed in through setHmDescToVersion.
   */
  private static HashMap			hmDescToVersion = new HashMap();
  /**
   * Copy of arrlComputerDesc taken by combineAll before it clears that list, restored by
   * finishingDriverImport at the start of the next OS pass.
   */
  private static ArrayList 			arrlTempComputerDescHolder = new ArrayList();
  private static String				sDupDesc = null; //to collect scsi description from existing device in the DB
  /**
   * When set, finishingDriverImport keeps the copied txtsetup.oem as txtsetup.oem.original and
   * writes the rewritten new-file lines in its place.
   */
  private static boolean			bCreateNewTxtsetupOEMBaseInLocalDir = false;
  /**
   * Descriptions already in the database, compared against new descriptions followed by an " __OS
   * " suffix.
   */
  private static ArrayList			arrlExistingDescInDB = new ArrayList();
  /**
   * Maps a PCI id to the primary id of the driver that owns it; hmSecondaryPCIidToPrimaryID maps a
   * PCI id to a list of DBGetTxtModeLCAParms for further drivers.
   */
  private static HashMap 			hmMainPCIidToPrimaryID = new HashMap();
  private static HashMap 			hmSecondaryPCIidToPrimaryID = new HashMap();
  /**
   * All PCI ids in the database as handed in; findDuplicatePCIidInDataBase converts it with
   * dvTxtEdit before searching.
   */
  private static ArrayList			arrlPCICollection = new ArrayList();
  /**
   * PCI ids gathered from the new driver by gatherLCAFileInfo and checked against the database by
   * importDriver.
   */
  private static ArrayList			arrlNewPCIids = new ArrayList();
/**
 * Result code of the last operation: resetArrays sets 100, and importDriver and the removal
 * methods set other values when they fail.
 */
static int iErrorCode = 0;
  private TemplateManager tmplManager = null;
  boolean bComputerHal;
  private boolean bTestREMOTECONSOLE;
  private ArrayList arrlUpgradableDir;
  private HashMap hmUpgradableDestDir; //SourceDir as the key and DestDir as the value
  private HashMap hmUpgradableDestDirReverse; //DestDir as the key and source dir as the value
  /**
   * Primary ids queued for deletion; this class only returns and clears the list.
   */
  private ArrayList arrlPrimeIDToDelete;
  /**
   * Database directory of an existing driver that supports the requested OS, set by
   * upgradingDriverExistsAlready and parsed again by updateTxtmodeDrivers.
   */
  private String sCurrentDirectory;
  private boolean bDriverExists ;
  /**
   * Number of computer descriptions saved before combineAll or recontructTxtsetupOEM clears the
   * list; createLCAFile and createXPTextmodeFile use it as their group size in computer mode.
   */
  private int iComputerDesc;
  /**
   * Primary id of the last description found by entryExists.
   */
  private int iPrimaryIDExist;
  /**
   * Set by modifySectionDefault when new [Defaults] values clash with the base;
   * finishNewTxtSetupOEM then renames titles and finishingDriverImport rewrites the new file.
   */
  private boolean bNeedToModifySection;
  /**
   * Replacement name for a clashing key or section; modifySectionSCSI creates it only when it is
   * empty, while modifySectionDefault overwrites it for each line.
   */
  private String sModifiedSectionTittle;
  /**
   * Counter appended to clashing names, seeded from a random value by setInit and resetArrays and
   * incremented after each use.
   */
  private int iNumberToUseForSectionModification;
  /**
   * Key of the new [scsi] section that clashes with a base line, set by
   * checkforDuplicateSectionTitle; every renaming step matches on it.
   */
  private String sDuplicateSectionName;
  private ArrayList 		arrlModifedTextModeFile;
  /**
   * Filled by modifySectionSCSI and modifySectionDefault and read by recreateTxtSetupOEMFile,
   * which swaps in the new line whenever it meets an old line found here.
   */
  private HashMap 		hmModifiedNewLines; //key old value new lines
  /**
   * Descriptions of database drivers sharing a PCI id with the new driver, filled by
   * findDuplicatePCIidInDataBase.
   */
  private ArrayList		arrlDupPCIDesc;
  private PanelDrivers panelDrivers;

  /**
   * Runs setInit() first because dvUtils must exist before the panel is passed to it.
   */
  public void setInit(PanelDrivers panelDrivers)
  {
	setInit();
    this.panelDrivers = panelDrivers;
    dvUtils.setPanelDrvr(this.panelDrivers);

  }

  /**
   * Creates fresh helpers and seeds the renaming counter; unlike the server variant it does not
   * hand dvUtils to dvTxtEdit.
   */
  public void setInit()
  {
      dvTxtEdit = new DeviceDrvTxtmodeEditInputMod();
      dvUtils = new DeviceDrvrUtilsInputMod();
      Random rand = new Random();
      int iRandom = rand.nextInt();
	  Integer int1  = new Integer(iRandom);
      String s1 = int1.toString();
      // The random int's decimal text is cut to the characters from index 6 on when it is longer
      // than six, e.g. 1234567890 gives 7890 and a counter of 7891, and -123456789 gives 6789 and
      // 6790; shorter text keeps the raw value, which may be negative.
      if (s1.length() > 6)
    	  iRandom = Integer.valueOf(s1.substring(6)).intValue();
      iNumberToUseForSectionModification = iRandom+1;
  }

  /**
   * Only stores the template manager; no helpers are created here.
   */
  public void setInit(TemplateManager tmgr)
  {
	this.tmplManager = tmgr;
  }
  
  /**
   * Replaces the shared static editor, so every instance then uses the one given.
   */
  public void setDeviceDrvTxtmodeEdit(DeviceDrvTxtmodeEditInputMod txtmodeEdit)
  {
     dvTxtEdit = txtmodeEdit;
  }

  public void setDeviceDrvrUtils(DeviceDrvrUtilsInputMod deviceDrvrUtils)
  {
     dvUtils = deviceDrvrUtils;
  }

  /**
   * Creates both helpers and links the editor to dvUtils; the renaming counter is left for
   * resetArrays to seed.
   */
  public void setInitFromRDMServer()
  {
	  dvTxtEdit = new DeviceDrvTxtmodeEditInputMod();
      dvUtils = new DeviceDrvrUtilsInputMod();
      dvTxtEdit.setDeviceDrvrUtils(dvUtils);
    
  }

  /**
   * Reads and parses the new txtsetup.oem at sSourceDir for target directory sTargetDir, filling
   * the static section lists, keys, descriptions, disk paths and working-section list. Returns
   * false when the file is missing, does not mention the first known section, or has [Disks] lines
   * none of which can be parsed.
   */
  public boolean processNewFile(String sSourceDir, String sTargetDir)
  {
     ArrayList justSCSI, not_SCSI = new ArrayList();
     RdmDebug.debug("In processing New File ... sSourceDir = "+sSourceDir);
     RdmDebug.debug("size of arrlComputerDesc = "+arrlComputerDesc.size());

     // The previous file's state is cleared first because the parse below only appends to most
     // lists.
     resetArrays();

     // isNewTxtFile also loads the file's lines into arrlNewFile as a side effect, which the next
     // lines rely on.
     if (isNewTxtFile(sSourceDir))
     {
        // Must precede parsing, since parseDiskSect reads getDir() to build each driver path.
        setDrvrDir(sTargetDir);

        // Stores the parent directory of sSourceDir, which the inf readers later join to driver
        // paths.
        setSrcPath(sSourceDir);

        ArrayList arrlNewFile = getArrlNewFile();
        Assert.assertNotNull(arrlNewFile);

       // clear out the driver lines so that they don't
       // sneak in to the new txtsetup.oem file
        setArrlNewFile(dvTxtEdit.filterOutDLLKeys(arrlNewFile));

        ArrayList arrlListAllSectn = dvTxtEdit.listAllSectionTitles(arrlNewFile,false); //bOld = false
        Assert.assertNotNull(arrlListAllSectn);
        setArrlListAllSectn(arrlListAllSectn);

        // Parses [Disks], [Defaults] and [scsi] in that order; false here means disk lines were
        // present but none could be read.
        if(!parseForPreliminaryInfo(arrlNewFile))
           return false;

	  //find the alternate sections listed in the defaults section
	  //to search for possible driver keys.
        fndAltSectionInDefault();
     }
     else
        return false;

     return true;
  }

  /**
   * Clears the per-file state so the next processNewFile or reProcessNewFile starts empty, resets
   * the error code to 100 and the scsi assumption, and reseeds the renaming counter. Base-file
   * lists, the new file lines, the database objects and the driver file list are left as they are.
   */
  public void resetArrays()
  {
     arrlSectnKeys.clear();
     hmNewTxtDrvrScsiValues.clear();
     arrlSCSIDesc.clear();
     arrlComputerDesc.clear();
     arrlWorkingSectList.clear();
     arrlNewInput.clear();
     sVersion = null;

     arrlDriverFilePath.clear();
     hmPathToDx.clear();
     setErrorCode(100);
     setbSCSI(true);
     bHasMoreDesc = false;
     arrlDiskSectNew.clear();
     arrlScsiSectNew.clear();
     arrlDefaultSectNew.clear();
     arrlNewConfigSection.clear();
     hmComputerDescToKey.clear();
     arrlInfFiles.clear();
     arrlAltSectnKeys.clear();
     hmDx.clear();
     arrlTempComputerDescHolder.clear();
     bCreateNewTxtsetupOEMBaseInLocalDir = false;
     sDupDesc = null;

     arrlNewPCIids.clear();

     Date now = new Date();
     long lValue = now.getTime();

     // Same seeding rule as setInit, with the generator seeded from the current time in
     // milliseconds.
     Random rand = new Random(lValue);
     int iRandom = rand.nextInt();
     Integer int1  = new Integer(iRandom);
     String s1 = int1.toString();
     if (s1.length() > 6)
    	  iRandom = Integer.valueOf(s1.substring(6)).intValue();
     iNumberToUseForSectionModification = iRandom+1;

     // Renaming stays off until appendNewArrays finds a clash again.
     bNeedToModifySection = false;
  }

  /**
   * Reads each known section's lines with getKeyValueDesc and hands them to workOnArrayList
   * together with the section's index, which decides how they are parsed. Stops at the first
   * failure; only the disks step can fail.
   */
  public boolean parseForPreliminaryInfo(ArrayList arrlArray)
  {
     ArrayList arrlArray2 = new ArrayList();

     //search known sections
     for (int iSect = 0; iSect < saSection.length; iSect++)
     {
        arrlArray2 = getKeyValueDesc(arrlArray,saSection[iSect]);

        if (!workOnArrayList(iSect,saSection[iSect],arrlArray2))
        {
           RdmDebug.debug("Error occurred ... Import failed!");
           return false;
        }
     }
    return true;
  }


  /**
   * Parses one known section by its index in saSection and records its bracketed title as handled;
   * an index other than 0, 1 or 2 does nothing.
   */
  private final boolean workOnArrayList(int iSCSI, String sectn, ArrayList arrlArray)
  {

     switch (iSCSI)
     {
		 //search for [DISKS] section
		case 0 :
      		// Rewrites each [Disks] line and records its driver path; lines that all fail to parse
      		// are an error, while a missing section yields an empty list and passes.
      		arrlDiskSectNew = parseDiskSect (arrlArray);
      		if (arrlDiskSectNew.isEmpty()&&!arrlArray.isEmpty())
         		return false;

      		// The title is recorded even when the section is missing, so findRemainingSect never
      		// copies [Disks] verbatim.
      		addToArrlWorkingSectList("[" +sectn + ']');
      		break;

		//search for [DEFAULTS] section
		case 1:
      		if (arrlArray != null && !arrlArray.isEmpty())
      		{
         		// Defaults lines are kept as read; only their left-hand names are extracted.
         		parseSection_Defaults (arrlArray);
         		arrlDefaultSectNew = arrlArray;

         		addToArrlWorkingSectList("["+sectn+']');
      		}
      		break;

		//search for [SCSI] section
		case 2:
      		// A missing or empty scsi section switches the import to computer mode.
      		if (!arrlArray.isEmpty())
      		{
			//remove extra string
         		arrlScsiSectNew = removeExtraStrings(arrlArray);
	  		//parse scsi section for additional info
         		parseSection_Scsi(arrlScsiSectNew);
	  		//add scsi section to a working section list for later
	  		//reconstruction of txtsetup.oem file
         		addToArrlWorkingSectList("[" + sectn + ']');
      		}
      		else
	  		setbSCSI(false);
      		break;
     }

     return true;
  }

  /**
   * Returns a new list with each line passed through removeString, e.g. abc = "Acme", x becomes
   * abc = "Acme"; an empty list is returned as the same object.
   */
  public static ArrayList removeExtraStrings(ArrayList arr)
  {
     ArrayList arrlScsi = new ArrayList();
     String sLine;

     if (arr.isEmpty() || arr == null)
        return arr;

     for (int iArr = 0; iArr < arr.size(); iArr++)
     {
        sLine = (String)arr.get(iArr);

        arrlScsi.add(removeString(sLine));
     }

     return arrlScsi;
  }

  /**
   * Rewrites each [Disks] line as its description, the tag file and a lone backslash, and records
   * a driver path under the line's tag. The path is dvUtils.prependBackSlash applied to the target
   * directory, followed by the line's third field and a trailing separator; e.g. d1 = "Disk 1",
   * \acme.sys, \sub stores that path under d1. Comments, empty lines and lines without '=' after
   * column 0 are skipped.
   */
  private final ArrayList parseDiskSect(ArrayList arrlLines)
  {
     String sLine = null;

     StringBuffer sbTag_Dx = null;

     ArrayList arrlDisk = new ArrayList();  //array holds the section contents on completion.

     if (!arrlLines.isEmpty())
     {
        for (int i = 0; i < arrlLines.size(); i++)
        {
           sLine = (String)arrlLines.get(i);

           if (!isValidLine(sLine))
              continue;

           if ((sLine.indexOf("=")) <= 0)
              continue;

           try
           {
              StringTokenizer st = new StringTokenizer(sLine, ",");
              String sDescrip = "";

              // All fields but the last two are joined without their commas, so d1 = "A, B",
              // \x.sys, \ gives d1 = "A B"; with only two fields the description stays empty and
              // no path is recorded.
              while((st.countTokens()) > 2)
              {
                 sDescrip = ((sDescrip) + (st.nextToken()));
              }

              String sTagFileTemp = st.nextToken().trim();

              String sPath = getDir();

              String sPrepBSlash = dvUtils.prependBackSlash(sPath);

              String sFndFile = dvUtils.fndFile(sTagFileTemp);

              // The static tag file is set from every line, so the last parsed line's tag wins.
              setTagFile(sFndFile);

              String sTagFile = sFndFile;

              StringBuffer sbTag = new StringBuffer();

              // The third field of the rewritten line is always a lone backslash; the real
              // subdirectory lives only in the path maps.
              sbTag.append(sDescrip).append(", ").append("\\").append(sTagFile).append(", ").append("\\");

              String sNextSeg = st.nextToken().trim();
              
              // On forward-slash systems the directory field is converted before it is joined to
              // the target directory.
              if (File.separatorChar != '\\')
              {	  
		          RdmDebug.debug("Next seg..driverfilepath ... sNextSeg ="+"-"+sNextSeg);
		          sNextSeg = dvUtils.substitueWithForwardSlash(sNextSeg);
              }
              
              // store the tag directory
              dvTxtEdit.setTagDir(sNextSeg);

              String sBuff = sPrepBSlash + sNextSeg;

              setDriverFilesPath(sBuff, sDescrip);

              arrlDisk.add(sbTag.toString());

           }
           catch (NoSuchElementException nse)
           {
				// A line with no comma fails on the second nextToken and is skipped with a logged
				// error, although setTagFile has already run for it.
				RdmDebug.error("can not get description info from base file");
           }
        }
     }

     return arrlDisk;
  }

  /**
   * Stores sVal, with a trailing separator added, as the driver path for the text before the first
   * '=' in sLine, e.g. d1 = "Disk 1" gives key d1. Nothing is stored for a null or empty sLine.
   */
  protected static void setDriverFilesPath(String sVal, String sLine)
  {
     String sKey = null;

     if (sLine != null)
     {
        StringTokenizer st = new StringTokenizer(sLine, "=");

        if (st.hasMoreTokens())
        {
           sKey = st.nextToken().trim();

           String sDriverFilePath = dvUtils.appendBackSlash(sVal);

           arrlDriverFilePath.add(sDriverFilePath);
           setHMDxToFilePath(sDriverFilePath, sKey);

		   RdmDebug.debug("in setDriverFilesPath ... sDriverFilePath = "+arrlDriverFilePath);
        }
	}
  }

   private final static void setHMDxToFilePath(String sVal, String sKey)
   {
      hmPathToDx.put(sKey, sVal);
   }

   /**
    * Driver path recorded for a disk tag, or null when there is none.
    */
   public static String getDriverFilesPath(String sKey)
   {
	  return (String) hmPathToDx.get(sKey);
   }

  /**
   * Joins the source directory to sFile, converted to forward slashes where needed, and asks
   * IMFileSystem whether it is a file; sDriverSrcPath has no trailing separator, so sFile must
   * begin with one.
   */
  private final boolean verifyFile(String sFile)
  {
     String sSrcPath = getDriverSrcPath();

     if (File.separatorChar != '\\') 
     {     
     	RdmDebug.debug("Verify file ... "+File.separatorChar);
     	
     	sFile = dvUtils.substitueWithForwardSlash(sFile);
     }
     sFile = sSrcPath.concat(sFile);

     if ( !IMFileSystem.isFile(sFile))
     {
		RdmDebug.debug("Verify file failed... "+sFile );
        return false;
     }

     return true;
  }

  /**
   * Replaces arrlAltSectnKeys with the trimmed text before the first '=' of each line, or the
   * whole line when it has none; e.g. scsi = abc contributes scsi.
   */
  private final static void  parseSection_Defaults (ArrayList arrlLines)
  {
     String  sLine, sTmp = null;

     StringTokenizer st;

     ArrayList arrlNewWorkString = new ArrayList();

     for (int i = 0; i < arrlLines.size(); i++)
     {
        sLine = (String)arrlLines.get(i);
        st = new StringTokenizer(sLine, "=");

        sTmp = st.nextToken().toString().trim();

        arrlNewWorkString.add(sTmp);
     }

     setarrlAltSectnKeys(arrlNewWorkString);
  }

  public static void setDrvrDir(String sVal)
  {
     sDrvrDirectory = sVal;
  }

  public static String getDir()
  {
     return sDrvrDirectory;
  }

  /**
   * For each key = value line, records the key as a section key and maps the value to the key,
   * then appends all values to the description list. Only the text up to a second '=' is kept as
   * the value, and a line without '=' fails on the second nextToken and is logged and skipped.
   */
  private final void parseSection_Scsi (ArrayList arrlLines)
  {
     String  sLine, sKey, sVal;
     ArrayList arrlScsi = new ArrayList();

     StringTokenizer st;

     for (int i = 0; i < arrlLines.size(); i++)
     {
        sLine = (String)arrlLines.get(i);
        try
        {
           st = new StringTokenizer(sLine,"=");

           if (st.hasMoreTokens())
           {
              sKey = st.nextToken().trim();
              sVal = st.nextToken().trim();

              setArrayNewText(sKey);
              setHashMapScsiValues(sVal,sKey);

              arrlScsi.add(sVal);
           }

        }
        catch (RuntimeException rte)
        {
		   RdmDebug.error("Not a valid line");
        }
     }

      // Appends rather than replaces, relying on resetArrays having emptied the list.
      arrlSCSIDesc.addAll(arrlScsi);
  }

/** ****************************************************************************
    ASSEMBLE NEWFILE
   ****************************************************************************** */

  private final boolean finishNewTxtSetupOEM()
  {
     ArrayList arrlRemainingSect = null;
	 /**
	  *-----------------------------------------------------------------
	  *  substitute return false if section contains no value (key=value)
	  *-----------------------------------------------------------------
	  */
     if (!isSubstitueDxOK())
     {
        return false;
     }


     RdmDebug.debug("Working section ...section that we modified");

     RdmDebug.debug("\n Get remaining section...New file sections :\n"
					+ arrlListAllSectn);

	 RdmDebug.debug("\n If there was a need to modify the section, we should do it here.");
     // Renaming must come before findRemainingSect so that the working list and the new file's
     // title list carry the same renamed titles.
     if (bNeedToModifySection)
     {
          updateModifiedSectionInformation();
     }

	 arrlRemainingSect = new ArrayList();

     // New-file sections not yet rebuilt, which combineAll merges with base sections of the same
     // name or appends.
     arrlRemainingSect = dvTxtEdit.findRemainingSect(arrlWorkingSectList,arrlListAllSectn);


     /**
      *-----------------------------------------------------------------------
      *     combines all of the txtmode edit working arrays,
      *     along with the new additional information that was passed
      *     in, into one final array
      *-----------------------------------------------------------------------
      */
     if (!combineAll(arrlRemainingSect))
     {
         RdmDebug.debug("Something is wrong in combineAll");
         return false;
     }
     RdmDebug.debug("txtsetup.oem ARRAY COMBINED");

     return true;
  }


  /**
   * Renames every title in which sDuplicateSectionName occurs after position 5, in the working
   * list, the new title list, the title lines of arrlNewInput and the editor's section map. The
   * text from that point on is replaced, e.g. [Files.scsi.abc] with name abc and title abc6790
   * becomes [Files.scsi.abc6790]; a title starting with the name, such as [abc], is left alone.
   * The match is case-sensitive.
   */
  private final void updateModifiedSectionInformation()
  {
	  ArrayList tempList = new ArrayList();


	  if (sDuplicateSectionName != null && sDuplicateSectionName.length() > 0)
	  {
		for (int i = 0; i< arrlWorkingSectList.size(); i++)
		{
			String temp = (String) arrlWorkingSectList.get(i);

			if (temp.indexOf(sDuplicateSectionName) > 5)
			{
				String newTemp = temp.substring(0,temp.indexOf(sDuplicateSectionName));
				newTemp = newTemp + this.sModifiedSectionTittle +']';
				temp = newTemp;
			}

			tempList.add(temp);

		}

		arrlWorkingSectList.clear();
		arrlWorkingSectList.addAll(tempList);

		tempList = new ArrayList();
		for (int i = 0; i< arrlListAllSectn.size(); i++)
		{
			String temp = (String) arrlListAllSectn.get(i);

			if (temp.indexOf(sDuplicateSectionName) > 5)
			{
				String newTemp = temp.substring(0,temp.indexOf(sDuplicateSectionName));
				newTemp = newTemp + this.sModifiedSectionTittle +']';
				temp = newTemp;
			}

			tempList.add(temp);

		}

		arrlListAllSectn.clear();
		arrlListAllSectn.addAll(tempList);


		tempList = new ArrayList();
		for (int i = 0; i<arrlNewInput.size(); i++)
		{
			String temp = (String) arrlNewInput.get(i);
			if (temp.startsWith("["))
			{
				if (temp.indexOf(sDuplicateSectionName) > 5)
				{
					 String newTemp = temp.substring(0,temp.indexOf(sDuplicateSectionName));
					 newTemp = newTemp+this.sModifiedSectionTittle+']';
					temp = newTemp;
				}
			}

			tempList.add(temp);
		}

		arrlNewInput.clear();
		arrlNewInput.addAll(tempList);

		//update the hmSectList
		HashMap hmTemp = new HashMap();

		// Rebuilds the editor's title-to-line map with renamed keys and unchanged line numbers, so
		// getLineNum still finds the renamed sections.
		Set set_SectList = dvTxtEdit.getHMSectList().keySet();

	  	if (set_SectList != null && set_SectList.size()> 0)
	  	{

		   	Iterator iterate = set_SectList.iterator();
		   	String sTerm;
		   	Integer iTemp;

		   	while (iterate.hasNext())
		   	{
		   		sTerm = (String) iterate.next();
		   		iTemp = (Integer) dvTxtEdit.getHMSectList().get(sTerm);
				if (sTerm.indexOf(sDuplicateSectionName) > 5)
				{
					String newTemp = sTerm.substring(0,sTerm.indexOf(sDuplicateSectionName));
					newTemp = newTemp+this.sModifiedSectionTittle+']';
					sTerm = newTemp;
				}

			  	hmTemp.put(sTerm,iTemp);
			}

			 dvTxtEdit.setHashMap(hmTemp,false);
	    }
	  }
  }

  private final static boolean isNewTxtFile(String sFile)
  {

     if (!verifyTxtSetupDotOEM(sFile))
        return false;

     return true;
  }

  /**
   * Accepts sFile when it exists and some line contains the first known section name after column
   * 0, and stores its lines in arrlNewFile as a side effect. On forward-slash systems a missing
   * file is retried as TXTSETUP.OEM in the directory dvUtils.fndPath returns. Null, missing or
   * unmatched files give false.
   */
  public static boolean verifyTxtSetupDotOEM(String sFile)
  {
     ArrayList arrlArray = null;
     boolean bFound = false;

     if (sFile == null)
     {
        return bFound;
     }
     else
     {
       File file = new File(sFile);

       if (!file.exists())
       {
          String sFileSeparator = File.separator;
          RdmDebug.debug("FileSeparator = "+sFileSeparator);

          //it could be linux.  trying different one
          if (sFileSeparator.equals("/"))//linux
          {
             // Only this upper-case name is tried as the alternative.
             String sFileName = "TXTSETUP.OEM";
	         String sNewPath = dvUtils.fndPath(sFile);
	         RdmDebug.debug("process file failed, trying different file name "+sNewPath);
	         String sBackSlash = dvUtils.appendBackSlash(sNewPath);
	         sFileName = sBackSlash+sFileName;
			 file = null;

	         file = new File(sFileName);

			 if (!file.exists())
	             return bFound;
			 else
			 {
			    sFile = sFileName;
			 }
          }
          else
          {
             RdmDebug.debug("verify failed, file name "+sFile);
           	 return bFound;
          }
       }
	   
       arrlArray = IMFileSystem.readFile(sFile);

       if (arrlArray != null && !arrlArray.isEmpty())
       {
          for (int i = 0; i < arrlArray.size(); i++)
          {
             String sLine = null;
             sLine = (String)arrlArray.get(i);
             // A match at column 0 does not count, so the name must follow at least one character
             // such as '['.
             if (sLine.indexOf(InputModConstants.DRVR_TEXTMODE_KNOWN_SECTION[0]) > 0)
             {
                setArrlNewFile(arrlArray);
                return true;
             }
          }
      }
      else
         return bFound;
     }

     return bFound;
  }




   /**
    * Only the first valid line of alArray_Desc decides: its second comma-separated field, resolved
    * under sTargetDir by fndSysOrDllFileInTxt, must name an existing file, which is then recorded
    * in sFilePath. If that line has fewer than two fields, every later line is skipped as well and
    * the result is false.
    */
   public boolean validateDir (ArrayList alArray_Desc, String sTargetDir)
   {
      StringTokenizer st = null;
      String s_CurrentLine = null;
      String sFile = null;

      boolean bExcept = false;

      for (int i = 0; i < alArray_Desc.size() ; i++)
      {
         s_CurrentLine = (String)alArray_Desc.get(i);

         if (isValidLine(s_CurrentLine))
         {
            st = new StringTokenizer(s_CurrentLine,",");

            try
            {
               String sFirst = st.nextToken();
               String sSecond = st.nextToken();

               if (sFirst != null && sSecond != null)
               {
                  String sFileParm = sSecond.trim();

                  if (sFileParm.length() > 0)
                     sFile = dvUtils.fndSysOrDllFileInTxt(sTargetDir+sFileParm);
               }
               else
                  bExcept = true;
            }
            catch (NoSuchElementException nse)
            {
               bExcept = true;
            }

            if (!bExcept)
            {
               String sFullPath = sTargetDir + File.separator + sFile;
               if (IMFileSystem.isFile(sFullPath))
               {
                  setFilePath(sFullPath);
                  return true;
               }
               return false;
            }
         }

      }

      return false;
   }

   private final static void setFilePath(String sVal)
   {
      sFilePath = sVal;
   }

   protected static void setDiskSectBase( ArrayList arrlDisk)
   {
      arrlDiskSectBase = arrlDisk;
   }

   protected static ArrayList getDiskSectBaseArray()
   {
      return arrlDiskSectBase;
   }

   protected static void setDiskSectArray( ArrayList arrlDisk)
   {
      arrlDiskSect = arrlDisk;
   }

   protected static ArrayList getDiskSectArray()
   {
      return arrlDiskSect;
   }

  public static ArrayList getArrayListOfSectn()
  {
     return arrlListAllSectn;
  }

  public static void setArrlListAllSectn(ArrayList arrlListAllSectn)
  {
     DeviceDrvTxtmodeInputMod.arrlListAllSectn = arrlListAllSectn;
  }

  protected static void setArrayListAllSectB(ArrayList arrlListSectB)
  {
     arrlListAllSectB = arrlListSectB;
  }


  public static ArrayList getArrayListOfSectB()
  {
     return arrlListAllSectB;
  }

   protected static void setBaseTxtFileArray (ArrayList arrlBase)
   {
      arrlBaseFile = arrlBase;
   }

   protected static ArrayList getBaseTxtFileArray()
   {
      return arrlBaseFile;
   }

   /**
    * Sets the first tag number to one past iIndx, e.g. 4 makes the next renumbering start at d5.
    */
   protected static void setNextIndex ( int iIndx)
   {
      index = iIndx + 1;
   }

   /**
    * Builds "d" followed by the number, e.g. 3 gives d3, and remembers it in sNextD.
    */
   protected static String getNextDx(int iIndx)
   {
      sNextD = new StringBuffer("d").append(iIndx).toString();
      return sNextD;
   }

   protected static void setArrlDefaultSectBase( ArrayList arrl)
   {
       arrlDefaultSectBase = arrl;
   }

   protected static ArrayList getArrlDefaultSectBase()
   {
       return arrlDefaultSectBase;
   }

   protected static void setDefaultSectArray( ArrayList arrl)
   {
       arrlDefaultSect = arrl;
   }

   protected static void setArrlScsiSectBase( ArrayList arrl)
   {
      arrlScsiSectBase = arrl;
   }

  protected static ArrayList getArrlScsiSectBase()
  {
     return arrlScsiSectBase;
  }

   protected static void setArrayNewText(String sVal)
   {
      arrlSectnKeys.add(sVal.trim());
   }

   protected static ArrayList getSectnKeys()
   {
      return arrlSectnKeys;
   }

   protected static void setSCSISectArray(ArrayList arrlVal)
   {
      arrlScsiSect = arrlVal;
   }


   /**
    * Copies into the existing list instead of replacing it, so references held elsewhere see the
    * new names.
    */
   protected static void setarrlAltSectnKeys(ArrayList arrlDefSec)
   {
      arrlAltSectnKeys.clear();
      arrlAltSectnKeys.addAll(arrlDefSec);
      return;
   }

   protected static void setArrlNewFile(ArrayList arrlNew)
   {
      arrlNewFile = arrlNew;
   }

   protected static ArrayList getArrlNewFile()
   {
      return arrlNewFile;
   }

   /**
    * Looks for computer-style key sections: each [Defaults] name whose section exists in the new
    * file, other than the scsi section, is read with parseArrayForKeys, and with no [Defaults] the
    * computer section is read. Any keys found join the section keys, [computer] is marked handled
    * and the import switches to computer mode.
    */
   private final void fndAltSectionInDefault()
   {
      ArrayList arrlSectChkForKeys = new ArrayList();
      String sChkSection;

      if (!arrlAltSectnKeys.isEmpty())
      {
         for (int isKey = 0; isKey < arrlAltSectnKeys.size(); isKey++)
         {
            sChkSection = (String)arrlAltSectnKeys.get(isKey);
            RdmDebug.debug(sChkSection);
            if (isSectionInFile(arrlNewFile,sChkSection)) {
               // Each call replaces arrlSectChkForKeys, so only the last matching section's keys
               // are kept here, while every call adds its descriptions to arrlComputerDesc.
               if ((sChkSection.compareToIgnoreCase(saSection[2])) != 0) {
                  RdmDebug.debug("%%sChkSection = "+sChkSection+"  calling parseArray...");
                  arrlSectChkForKeys = parseArrayForKeys(arrlNewFile, sChkSection);
               }
            }
         }
      } else {
         arrlSectChkForKeys = parseArrayForKeys(arrlNewFile, "computer");
         RdmDebug.debug("$$afterpaseArray...  "+arrlSectChkForKeys);
      }

      Assert.assertNotNull(arrlSectChkForKeys);
      if (arrlSectChkForKeys.size() > 0)
      {
         for (int i = 0; i < arrlSectChkForKeys.size(); i++)
           setArrayNewText((String)arrlSectChkForKeys.get(i));

         addToArrlWorkingSectList("[computer]");
         setbSCSI(false);
      }
   }

   /**
    * Builds the merged txtsetup.oem into arrlComboFinal: [Disks] with the merged disk lines,
    * [Defaults] and [scsi] when not empty, [computer] with base and new descriptions, each base
    * section with same-named new keys appended, the config sections, the renamed files sections,
    * new [Config.<name>] entries and finally the new sections not yet written. Returns false only
    * when there are no disk lines.
    */
   public boolean combineAll (ArrayList arrlRemainingSection)
   {
	 boolean 	bConfig = false;
	 int	  	iConfigPos = 0;

      ArrayList arrlFinal = new ArrayList();

      // The only failure, reached before any shared state is changed.
      if (arrlDiskSect.isEmpty()) //disk section is absolutely necessary
         return false;

      // build up Disks section
      arrlFinal.add("[Disks]");

      arrlFinal.addAll(arrlDiskSect);

      //blank line
      arrlFinal.add("");
      // remove entry
      arrlListAllSectB = removeEntryFromArray(arrlListAllSectB, "[Disks]");

      //build up Defaults section
      if (arrlDefaultSect != null && !arrlDefaultSect.isEmpty())
      {
         arrlFinal.add( "[Defaults]");

         arrlFinal.addAll(arrlDefaultSect);

         //blank line
         arrlFinal.add("");
         // remove entry from the table before we lose track of it.
         arrlListAllSectB = removeEntryFromArray(arrlListAllSectB,
		 	"[Defaults]");
      }

      //build up SCSI section
		//setbSCSI will be false if a scsi section is not available.
      if (isSCSI())
      {
	  		if (!arrlScsiSect.isEmpty())
      		{
		  	 	arrlFinal.add("[scsi]");
         	 	arrlFinal.addAll(arrlScsiSect);
         	 	arrlFinal.add("");
         	 	arrlListAllSectB = removeEntryFromArray(arrlListAllSectB, 
		 			"[scsi]");
       		}
      }
      else
      {
	    	if (!arrlScsiSect.isEmpty())
      		{
	       		arrlFinal.add("[scsi]");
	       		arrlFinal.addAll(arrlScsiSect);
	       		arrlFinal.add("");
	       		arrlListAllSectB = removeEntryFromArray(arrlListAllSectB,
		 				"[scsi]");
       		}
      }

      //build up Computer section
      if (!arrlComputerDesc.isEmpty() && arrlComputerDesc.size() > 0)
      {
		 arrlFinal.add("");
         arrlFinal.add("[computer]");
		 arrlFinal.addAll(mergeComputerDesc());

         	// remove entry from the table because we used it already.
	    arrlRemainingSection = removeEntryFromArray(arrlRemainingSection,
            "[computer]");
         	iComputerDesc = arrlComputerDesc.size();
         	arrlTempComputerDescHolder.addAll(arrlComputerDesc);
         	arrlComputerDesc.clear();
      }

      ArrayList arrlKeys = null;
      ArrayList arrlValue = null;

      String sSectnBEntry = null;

      arrlFinal.add("");
      // start with the base file
      for (int i = 0; i < arrlListAllSectB.size(); i++)
      {
		 arrlKeys = new ArrayList();
		 arrlValue = new ArrayList();

         sSectnBEntry = (String)arrlListAllSectB.get(i);

	 	 // The first title containing "[config" ends this loop; it and every title after it,
	 	 // config or not, go through the block below instead.
	 	 if (sSectnBEntry.toLowerCase().indexOf("[config") >= 0)
     	 {
	 	 	bConfig = true;
	 	 	iConfigPos = i;
			 break;
	     }

	 	 // Strips the brackets, e.g. [Files.scsi.abc] becomes Files.scsi.abc for getKeyValueDesc.
	 	 String sSearch = sSectnBEntry.substring(1,sSectnBEntry.length() -1);

         //always get data from base file.
         arrlValue = getKeyValueDesc(arrlBaseFile,sSearch);

			// find out if keys are in remaining section.
         if (dvTxtEdit.isEntryInArray(arrlRemainingSection,sSectnBEntry))
         {
            int lineNumber = dvTxtEdit.getLineNum(sSectnBEntry); // get lineNum
            arrlKeys = dvUtils.readValueKeys(arrlNewFile,lineNumber);
            arrlKeys = appendArrays(arrlValue,arrlKeys);
            arrlRemainingSection = removeEntryFromArray(arrlRemainingSection,
               sSectnBEntry);
         }
         else
            arrlKeys = arrlValue;

		 // now put it all togther


         arrlFinal.add(sSectnBEntry);
         arrlFinal.addAll(arrlKeys);

         //blank line
         arrlFinal.add("");
      }

      if (bConfig)
      {
	  		ArrayList arrlConfigTemp = new ArrayList();
	  		for (int iConfig = iConfigPos; iConfig < arrlListAllSectB.size(); iConfig++)
	  		{
	  		   String temp = (String) arrlListAllSectB.get(iConfig);

	  		   // Titles appearing more than once in the base list, ignoring case, are held back
	  		   // and written once each after the loop; the others are written in place with their
	  		   // base contents.
	  		   if(findDuplicateConfigSection(temp,arrlListAllSectB))
	  		   {
			   		arrlConfigTemp.add(temp);
	  		   }
	  		   else
	  		   {
	     	   		arrlFinal.add(temp);

			   		String sSearch2 = temp.substring(1,temp.length() -1);

			   		arrlValue = getKeyValueDesc(arrlBaseFile,sSearch2);
			   		if (arrlValue == null || arrlValue.isEmpty())
			   	  	{
			   			;
			   	 	}
			   	 	else
			   		{
			   	   		arrlFinal.addAll(arrlValue);
			   	 	}
			   	 	arrlFinal.add("");
	  	      	}
				}

	  	//REMOVE ALL THE DUPLICATE SECTIONS
	  	ArrayList arrInt = removeDuplicates(arrlConfigTemp);
	  	String sTemp = "";
	  	// removeDuplicates keeps the first of each exact repeat, so a held-back title is written
	  	// once, with the contents of the first base section of that name.
	  	if (arrInt.size()> 0)
	  	{
	  		for (int iTemp = 0 ; iTemp < arrInt.size(); iTemp++)
	  		{
	  		   sTemp = (String) arrInt.get(iTemp);
	  		   arrlFinal.add(sTemp);
	  		   String sSearch2 = sTemp.substring(1,sTemp.length() -1);

	  		   arrlValue = getKeyValueDesc(arrlBaseFile,sSearch2);
	  		   if (arrlValue == null || arrlValue.isEmpty())
	  		   {
	  	   			;
	  		   }
	  		   else
	  		   {
	  	   			arrlFinal.addAll(arrlValue);
	  		   }
	  		   arrlFinal.add("");
	  		}
	   	 }
	  }

	  //ADD ALL OF THE NEW VALUES THAT WERE ADDED TO THE NEW SECTION
	  arrlFinal.addAll(arrlNewInput);


	  // The renamed files sections were appended just above; the config names collected through
	  // setNewConfigSection come next.
	  ArrayList arrlInstedTemp = getNewConfigSection();

	 //add new config section
	 if (arrlInstedTemp.size()> 0)
	 {
		for (int iInt = 0 ; iInt < arrlInstedTemp.size(); iInt++)
	  	{
			String sTemp1 = "[Config.";
			String sVal = (String) arrlInstedTemp.get(iInt);
			String sEnd = "]";
			String sLine = sTemp1 +sVal+sEnd;

		    // A [Config.<name>] title is written, with no lines, only when neither the new file's
		    // titles nor the base titles already have it; e.g. name abc gives [Config.abc].
		    boolean bSectionInNewTxtFile = dvUtils.findOccurranceInAnArray(sLine,arrlListAllSectn);

		    boolean bSectionInBaseTxtFile = arrlListAllSectB.contains(sLine);

		    if (bSectionInNewTxtFile || bSectionInBaseTxtFile)
		    	;
		    else
		    {
			    arrlFinal.add(sLine);
				arrlFinal.add("");
			}

	  	}
	  }

     // Add up any remaining entries
     for (int k = 0; k < arrlRemainingSection.size(); k++)
     {
        // New sections neither rebuilt nor matched in the base are copied as they are, read from
        // the editor's recorded line numbers.
        sSectnBEntry = (String) arrlRemainingSection.get(k);
        int lineNumber =  dvTxtEdit.getLineNum(sSectnBEntry); // get lineNum
        arrlFinal.add(sSectnBEntry);
        arrlKeys = dvUtils.readValueKeys(arrlNewFile,lineNumber);
        arrlFinal.addAll(arrlKeys);
        //blank line
        arrlFinal.add("");
      }

      setArrayCombineAll(arrlFinal);

       return true;
   }


   /**
    * Returns a new list keeping the first occurrence of each entry in order, e.g. [a, b, a] gives
    * [a, b].
    */
   private final ArrayList removeDuplicates(ArrayList arrlArray)
	{

        ArrayList arrlTemp = new ArrayList();
       for (int i = 0 ; i < arrlArray.size(); i++)
		{
         String sTemp = (String) arrlArray.get(i);

         if (arrlTemp.contains(sTemp))
			 	;
         else
           arrlTemp.add(sTemp);
		}
       return arrlTemp;
	}



  /**
   * Returns the lines for the merged [computer] section: the contents of the first base section
   * whose title contains "[computer", then, in computer mode, one key = description line per new
   * description through hmComputerDescToKey. The [computer] title is removed from the base title
   * list so the base loop in combineAll does not repeat it.
   */
  private final ArrayList mergeComputerDesc()
  {
     ArrayList arrlDescription = new ArrayList();
     ArrayList arrlListSectionsBase = getArrayListOfSectB();
     ArrayList arrlBase = null;

     String sSearch;
     String sTemp = null;
     String sTmp = null;

     for(int isect = 0; isect < arrlListSectionsBase.size(); isect++)
     {
		sTemp = (String)arrlListSectionsBase.get(isect);

		if (sTemp.toLowerCase().indexOf("[computer") < 0)
			continue;

		sSearch = sTemp.substring(1,sTemp.length() -1);
		 arrlBase = getKeyValueDesc(arrlBaseFile, sSearch);

		 if (arrlBase != null)
	   	 	 arrlDescription.addAll(arrlBase);

	 	// Only the first matching base section is used.
	 	break;
      }

       arrlListAllSectB = removeEntryFromArray(arrlListAllSectB,"[computer]");

	//if its a computer, add the new descriptions with their keys
      if (!isSCSI()) {

         for (int i = 0 ; i < arrlComputerDesc.size(); i++) {
            sTemp = (String)arrlComputerDesc.get(i);
            sTmp = (String)hmComputerDescToKey.get(sTemp);
            // The key is used as stored by parseArrayForKeys, untrimmed, so the spacing around '='
            // may double.
            sTmp = sTmp + " = ";

            arrlDescription.add(sTmp+sTemp);
         }

         return arrlDescription;

      } else {
         return arrlDescription;
      }
  }


  /**
   * Appends the new file's sections to the base ones: disk lines are renumbered onto the base disk
   * list, and when a new [Defaults] value or [scsi] key clashes with the base, the new lines are
   * renamed before being merged without duplicates. The clash checks must run before each merge so
   * the renamed lines are the ones added.
   */
  private final void appendNewArrays()
  {
      ArrayList arrlNewArray = new ArrayList();

      ArrayList arrlOldArrayBase = getDiskSectBaseArray();
      int iStartIndex = 0;

      // Disk tags are renumbered first because hmDx, filled here, is what replaceDx later uses.
      appendDiskSectArray(arrlOldArrayBase,getDiskSectNew());

     arrlOldArrayBase = getArrlDefaultSectBase();

      // For defaults only the values are compared, and a clash turns on the section-renaming flag.
      if (checkforDuplicateSectionTitle(arrlOldArrayBase, arrlDefaultSectNew,false))
     {
        modifySectionDefault();
     }


     setDefaultSectArray(appendArrays(arrlOldArrayBase,arrlDefaultSectNew));


     arrlOldArrayBase = getArrlScsiSectBase();

     //CHECK TO SEE IF THE SECTION NAME WE ARE WORKING ON ALREADY EXIST
     if (checkforDuplicateSectionTitle(arrlOldArrayBase, arrlScsiSectNew,true))
     {
        // The scsi check also records the clashing key in sDuplicateSectionName, which
        // modifySectionSCSI matches on.
        modifySectionSCSI();
     }

     setSCSISectArray(appendArrays(arrlOldArrayBase, arrlScsiSectNew));
   }

	/**
	 * Renames the key of each new scsi line that begins, ignoring case, with
	 * sDuplicateSectionName. The replacement is built once as that key plus the counter and
	 * reused, e.g. abc = "Acme" with counter 6790 becomes abc6790 = "Acme", and the old and new
	 * lines go into hmModifiedNewLines. Lines are trimmed; other lines are kept as they are.
	 */
	private final void modifySectionSCSI()
	{
		ArrayList tempList = new ArrayList();
		String sTemp;
		String sTmp;

		for (int i = 0; i < arrlScsiSectNew.size(); i++)
		{
			sTemp =(String) arrlScsiSectNew.get(i);

			sTemp = sTemp.trim();
			String temp = sTemp;

			String sValue;
			if (sTemp.indexOf("=") > 1)
			{
				sValue = sTemp.substring(sTemp.indexOf("=") +1);
				sValue = sValue.trim();

				if (sDuplicateSectionName != null && sTemp.toLowerCase().startsWith(sDuplicateSectionName.toLowerCase()))
				{
					if(sModifiedSectionTittle == null || sModifiedSectionTittle.length() == 0)
					{
				   	   // The new title is the key with the counter added to the end.
				   	   sModifiedSectionTittle= sTemp.substring(0, sTemp.indexOf("=")).trim() + iNumberToUseForSectionModification;

					   iNumberToUseForSectionModification++;
					}

					sTmp = sModifiedSectionTittle + " = "+sValue;
					   hmModifiedNewLines.put(temp,sTmp);
				 	   sTemp = sTmp;
				}
			}


			tempList.add(sTemp);

	   	}


		arrlScsiSectNew = tempList;

	}

	/**
	 * Appends the counter to the value of every new [Defaults] line with '=' after its second
	 * character, e.g. scsi = abc with counter 6790 becomes scsi = abc6790, and records each pair
	 * in hmModifiedNewLines. The counter rises per line, sModifiedSectionTittle ends holding the
	 * last value, and lines without such an '=' are not kept.
	 */
	private final void modifySectionDefault()
	{
		ArrayList tempList = new ArrayList();

		bNeedToModifySection = true;

		for (int i = 0;i <arrlDefaultSectNew.size(); i++)
		{
			String sTemp = (String) arrlDefaultSectNew.get(i);

			String temp = sTemp;


			String sName =null;
			String sValue;

			if (sTemp.indexOf("=")>1)
		 	{
		  		sName = sTemp.substring(0,sTemp.indexOf("="));
		  		sValue = sTemp.substring(sTemp.indexOf("=") +1);
		  		sValue = sValue.trim();

		  		sModifiedSectionTittle = sValue+iNumberToUseForSectionModification;
		  		iNumberToUseForSectionModification++;

			  	String sTmp = sName+"= "+this.sModifiedSectionTittle;
		   		tempList.add(sTmp);

		   		hmModifiedNewLines.put(temp,sTmp);
		 	}
	  	}

		if (tempList != null)
	   		arrlDefaultSectNew = tempList;
	}

	 /**
	  * Rebuilds the combined array from the base file alone, dropping lines that start with # or
	  * ;. The last [disk title and the base disk lines come first; in scsi mode the search for
	  * [scsi] starts past that title plus as many lines as the base disk list holds, its lines go
	  * through removeString until the next title, and all later lines are copied as they are.
	  */
	 private final void combineBaseArrays()
   {
      ArrayList arrlNewBaseArray = new ArrayList();

      ArrayList arrlArrValue = getDiskSectBaseArray();
      ArrayList arrlCombinedArray = new ArrayList();
      int iStartIndex = 0;
      int iSect = 0;
      String sLine;

      ArrayList arrlBase = getBaseTxtFileArray();



// COLLECT THE DISK SECTION FROM THE BASE FILE
	for (int i = 0; i < arrlBase.size(); i++)
	{
	   sLine = (String) arrlBase.get(i);

	   if (sLine.startsWith("#")||sLine.startsWith(";"))
	     continue;

	   // The loop does not stop, so when several titles start with [disk the last one is used.
	   if (sLine.toLowerCase().trim().startsWith("[disk"))
	   {
	     iStartIndex = i+1;
	 			arrlCombinedArray.add(sLine);
				iSect = 1;
	   }
	}

     arrlCombinedArray.addAll(arrlArrValue);


	 if (isSCSI())
     {
        //grab the scsi section from base from where the previous section left off
	    for (int i = iStartIndex+arrlArrValue.size(); i < arrlBase.size(); i++)
		 {
			String sTmp = (String) arrlBase.get(i);
			//if comment, skip it
			if (sTmp.startsWith("#")||sTmp.startsWith(";"))
				continue;
			if (sTmp.toLowerCase().trim().indexOf("[scsi]") == 0)
			{
				iStartIndex = i+1;
			    arrlCombinedArray.add("");
     	 	 	arrlCombinedArray.add(sTmp);
			    break;
			}
		 }

		 for (int i = iStartIndex; i < arrlBase.size(); i++)
		 {
			String sTmp = (String) arrlBase.get(i);
			if (sTmp.startsWith("#")||sTmp.startsWith(";"))
				continue;


			if (sTmp.startsWith("["))
			{
				iStartIndex = i;
				break;
			}
			sTmp = removeString(sTmp);

			arrlCombinedArray.add(sTmp);
		 }
  	}
    else
	 iStartIndex+= arrlArrValue.size();

	// Copies every remaining non-comment line as it is; in computer mode this starts past the disk
	// title and as many lines as the base disk list holds.
	for (int i = iStartIndex ; i < arrlBase.size(); i++)
	{
	    sLine = (String) arrlBase.get(i);
	    if (sLine.startsWith("#")||sLine.startsWith(";"))
	      continue;
	  	arrlCombinedArray.add(sLine);
	}

  	setArrayCombineAll(arrlCombinedArray);
}

   /**
    * Stores the list itself, so later edits to it show through getCombineAllArray.
    */
   public static void setArrayCombineAll(ArrayList arrlValue)
   {
      arrlComboFinal = arrlValue;
   }

   public static ArrayList getCombineAllArray()
   {
      return arrlComboFinal;
   }


	 /**
	  * True when sTemp equals, ignoring case, more than one entry of array, e.g. [Config.a]
	  * against [Config.a] and [config.A]; null gives false.
	  */
	 public boolean findDuplicateConfigSection(String sTemp, ArrayList array)
	 {
		int iCount = 0;

		if (sTemp != null)
		{
			for (int i = 0 ; i < array.size(); i++)
	    	{
				String sInner = (String) array.get(i);

				if (sInner.equalsIgnoreCase(sTemp))
				{
			    	iCount++;
				}
				else
				{
			    	continue;
				}
			}
		}


		if (iCount> 1)
				return true;
		else
			return false;
	}

   /**
    * A line with leading spaces before # or ; still counts as valid, since the test does not trim.
    */
   public static boolean isValidLine (String sLine)
   {
      if (sLine == null || sLine.startsWith("#") ||
         sLine.startsWith(";") || sLine.length() == 0)
         return false;

      return true;
   }

   /** ******************************************************************************
       public static ArrayList removeEntryFromArray(ArrayList arrlArray, String sEntry)
       Purpose: if sEntry is found in arrlArray, remove it.
   **********************************************************************************/
   public static ArrayList removeEntryFromArray(ArrayList arrlArray, String sEntry)
   {
      ArrayList arrlNewArray = new ArrayList();
      String sCurrentLine = null;


      if (arrlArray.isEmpty())
         return arrlArray;
      // The result is the given list itself, so the caller's list is changed; entries are compared
      // ignoring case.
      arrlNewArray = arrlArray;
      sEntry = sEntry.toLowerCase();

      for (int i = 0; i < arrlArray.size(); i++)
      {
		 sCurrentLine = (String)arrlArray.get(i);

	     if ((sCurrentLine.toLowerCase()).compareToIgnoreCase(sEntry) == 0)
         {
		    arrlNewArray.remove(i);
		 }
      }

      return arrlNewArray;

   }
  /** *********************************************************************************

       FIND KEYS AND THIER DESCRIPTIONS....get the keys or description from a newtxtsetup.oem
       or base file sections
       *********************************************************************************
 */
   public static ArrayList getKeyValueDesc(ArrayList arrlfile, String sSearchString)
   {
     // Finds the first line that verifySectionName matches against sSearchString and returns the
     // following lines, trimmed, up to the next line starting with '[', skipping empty lines and
     // lines starting with # (lines starting with ; are kept). For [Disks], d1 = x, an empty line
     // and [Defaults], a search for Disks returns [d1 = x]. A null file gives null and a missing
     // section an empty list; the end position is stored with setArrayCounter.
     ArrayList arrlDescription = new ArrayList();
     String sTemp = null;

     boolean bMatch = false;
     int iStartLine = 0;


     if (arrlfile != null)
     {
       //make sure string is in the file
       for (int i = 0 ; i < arrlfile.size(); i++)
       {
	   	  sTemp = (String) arrlfile.get(i);

	   	 if (parseInfFile.verifySectionName(sTemp, sSearchString))
	     {
		   	bMatch = true;
		   	iStartLine = i;
		  	break;
	     }
      }

      //could not find it in the list return empty
      if (!bMatch)
      {
		  return arrlDescription;
	  }

          iStartLine++;//read next line

          if (iStartLine < arrlfile.size())
          {
             sTemp = (String) arrlfile.get(iStartLine);

             while(sTemp != null )
             {
                if (sTemp.startsWith("["))
                  break;
	            if (sTemp.length() > 0)
                {
				    if (!sTemp.startsWith("#"))
               	     arrlDescription.add(sTemp.trim());
                }

                iStartLine++;//read next line

                if (iStartLine >= arrlfile.size())
                   break;

                sTemp = (String) arrlfile.get(iStartLine);

             }

             setArrayCounter(iStartLine);
          }
      return arrlDescription;
     }

     else
         return null;
     }


   private final static void setArrayCounter(int iVal)
   {
        iArrayCount = iVal;
   }

   /** ********************************************
     appendArrays
     appends the new data from a new array into an
     existing array.
   ********************************************* */

   public static ArrayList appendArrays(ArrayList arrlMain, ArrayList arrlApndNewData)
   {
      int iCount = 0;
      ArrayList Tmp_ArrlMain = new ArrayList();
	  String sNewEntry = null;

      // When either list is empty the other is returned as the same object; otherwise a new list
      // holds arrlMain followed by each new entry not already present, e.g. [a, b] and [b, c] give
      // [a, b, c].
      if (arrlMain.isEmpty() && arrlApndNewData.isEmpty())
         return arrlMain;
      else
        if (arrlMain.isEmpty() && !arrlApndNewData.isEmpty())
           return arrlApndNewData;
        else
          if (!arrlMain.isEmpty() && arrlApndNewData.isEmpty())
            return arrlMain;

      Tmp_ArrlMain.addAll(arrlMain);

      iCount = 0;
      for (int i = 0; i < arrlApndNewData.size(); i++)
      {
        sNewEntry = (String)arrlApndNewData.get(i);
        if (Tmp_ArrlMain.contains(sNewEntry))
           iCount++;//do nothing
        else
           Tmp_ArrlMain.add(sNewEntry);
      }

      return Tmp_ArrlMain;

   }

   /**
    * Renumbers the new disk lines from index and appends them to arrlMain itself, which
    * setDiskSectArray then stores. Each line's key goes into hmDx against its new tag, so with
    * index 3, d1 and d2 become d3 and d4. Only the text up to the next '=' after the key is kept;
    * index is left unchanged and iIndxEnd ends on the last number used.
    */
   public static void appendDiskSectArray(ArrayList arrlMain, ArrayList arrlApndNS)
   {
       String sNextKey = getNextDx(index);
	   String sLineDiskSect = null;
       int iKEY = index;
       ArrayList arrlTmp_MainArray = new ArrayList();
       StringTokenizer st = null;
       String sKey = null;

       if (sNextKey != null)
       {
          if (!(arrlApndNS.isEmpty()))
          {
             arrlTmp_MainArray = arrlMain;
             for (int i = 0; i < arrlApndNS.size(); i++)
             {
		        String sCurrentLine = (String)arrlApndNS.get(i);
                try
                {
		           st = new StringTokenizer(sCurrentLine, "=");

		           if (st.hasMoreTokens())
		           {
		              sKey = (String)st.nextToken();

		              hmDx.put(sKey.trim(), sNextKey);

		              sLineDiskSect = new StringBuffer(sNextKey).append('=').append(st.nextToken()).toString();
		           }
                   iKEY++;
                   sNextKey = getNextDx(iKEY);
                   arrlTmp_MainArray.add(sLineDiskSect);
                }
                catch (RuntimeException rte)
                {
		           // A failing line is logged and not added, and the tag counter is not advanced
		           // for it.
		           RdmDebug.error("Failed to substitute DX in section [Disk].. sLine ="+sCurrentLine );
                }
             }
             iIndxEnd = iKEY - 1; //calibrate index pointer
             setDiskSectArray(arrlTmp_MainArray);
          }
       }
    }

   public static void addToArrlWorkingSectList(String sSectn)
   {
      arrlWorkingSectList.add(sSectn);
   }

   /**
    * Collects the keys under the given section and, as a side effect, adds each value to
    * arrlComputerDesc and maps description to key. The section match is a substring search on
    * lines that start with '['. If nothing matches, no keys are read.
    */
   public static ArrayList parseArrayForKeys(ArrayList arrlArray, String sChkArrSection)
   {
         ArrayList arrlKeys = new ArrayList();
         String sCurrentLine = null;
         int iCount = arrlArray.size();
         String sKeys;
         String sTempComputerDesc;

         StringTokenizer st;

         for (int i = 0; i < arrlArray.size(); i++)
         {
	    sCurrentLine = (((String)arrlArray.get(i)).trim()).toLowerCase();

	    sChkArrSection = (sChkArrSection.trim()).toLowerCase();

	    // Both the line and the section name are lower-cased, and ']' must come after index 1.
	    if (((sCurrentLine.indexOf(sChkArrSection)) > 0) && (sCurrentLine.startsWith("[")) && ((sCurrentLine.indexOf("]")) > 1))
	    {
	       iCount = i;
	       break;
	    }
         }
         iCount++;//read next line
         for (int i = iCount; i < arrlArray.size(); i++) {
              sCurrentLine = (String)arrlArray.get(i);
                if (isValidLine(sCurrentLine))
           {
   	       if (sCurrentLine.startsWith("["))
   	          break;
                st = new StringTokenizer(sCurrentLine,"=");

      	   if (st.hasMoreTokens())
   	   {
                      // Keys are kept as written before '=', untrimmed, while descriptions are
                      // trimmed.
                      sKeys = st.nextToken();
    	          sTempComputerDesc = st.nextToken().trim();
                      arrlKeys.add(sKeys);
    	           arrlComputerDesc.add(sTempComputerDesc);
                      hmComputerDescToKey.put(sTempComputerDesc, sKeys);
    	   }
             }
        }
        return arrlKeys;
   }


    /**
     * True when verifySectionName matches any line of the list against sChkSection.
     */
    private final boolean isSectionInFile(ArrayList arrlArrayInFile, String sChkSection)
    {
	 String sInputLine = null;

         for (int i = 0; i < arrlArrayInFile.size(); i++) {
             sInputLine = (String)arrlArrayInFile.get(i);
	    if (parseInfFile.verifySectionName(sInputLine, sChkSection))
	       return true;
         }

         return false;
    }




    /**
     * True when no section keys exist even after a second search of the defaults and computer
     * sections, which may add keys and switch to computer mode; isSubstitueDxOK then fails.
     */
    private final boolean isSectnKeysEmpty()
    {

         ArrayList arrlKey = getSectnKeys();

         if (arrlKey == null || arrlKey.isEmpty())
         {
	    fndAltSectionInDefault();
	    //find the Files.scsi keys again

	    arrlKey = getSectnKeys();

	    if (!arrlKey.isEmpty())
	       return false;
	    else
	    {
	       RdmDebug.debug("ERROR....can not verify inf file. Import failed!");
               return true;
            }
         }

         return false;
    }

    /**
     * For each section key, finds the new file's Files.scsi.<key> section, or Files.computer.<key>
     * in computer mode, rewrites its disk tags through hmDx, appends the title, the lines and a
     * blank line to arrlNewInput and marks the title handled. A key with no section, or an empty
     * one, fails the whole import.
     */
    private final boolean isSubstitueDxOK()
    {
        int iNum = index;
	ArrayList arrlSubstitute = null;


        if (isSectnKeysEmpty())
           return false;

        ArrayList arrlSectnKeys = getSectnKeys();

        Assert.assertNotNull("section key to search for Files.scsi is empty.",arrlSectnKeys);

        for (int i = 0; i < arrlSectnKeys.size(); i++) {
             String sKeySearch = null;
             // The tags that replaceDx writes come from hmDx, not from iDxNum.
             int iDxNum = iNum + i;

             sKeySearch = (String)arrlSectnKeys.get(i);
             ArrayList arrlMerge = null;
             String sFoundSection = null;

	    //find the new txtsetup.oem file files.scsi or files.computer section
	    if (isSCSI())
	       sFoundSection = findNewSection(arrlListAllSectn, sKeySearch);
	    else
	       sFoundSection = findNewComputerSection(arrlListAllSectn, sKeySearch);

	    if (sFoundSection == null)
	    {
	       RdmDebug.debug("This driver is does not have a valid format.  Import failed...");
               return false;
            }

	    //find the info in the found section fnd the Dx values.
            arrlMerge = getKeyValueDesc(arrlNewFile, sFoundSection);

	    if (arrlMerge.isEmpty())
               return false;

            arrlSubstitute = replaceDx(arrlMerge,iDxNum);

            addToArrlWorkingSectList("[" +sFoundSection + ']');

	    sFoundSection = "["+sFoundSection+']';

            arrlNewInput.add(sFoundSection);
            arrlNewInput.addAll(arrlSubstitute);

            //blank lines
            arrlNewInput.add("");
        }

       return true;
    }


    private final static ArrayList getLCAFileObjectsArray()
    {
       sInfFile = null; //reset the infile for next search

       return arrlLCAFileObjects;
    }


    /**
     * Returns the title, without brackets and in its original case, that equals [files.scsi.<key>]
     * once both are lower-cased, e.g. key ABC matches [Files.SCSI.Abc] and returns Files.SCSI.Abc.
     * Null for an empty list or no exact match.
     */
    private final static String findNewSection(ArrayList arrlFileSect, String sSearchSCSI)
    {

        String sCurrentLine = null;
        String sFoundSection = null;

	boolean bFound = false;

	if (arrlFileSect.isEmpty())
	  return null;

        sSearchSCSI = sSearchSCSI.trim();
        sSearchSCSI = sSearchSCSI.toLowerCase();

	for (int i = 0; i < arrlFileSect.size(); i++)
	{
	   sCurrentLine = (String)arrlFileSect.get(i);

	   sCurrentLine = (sCurrentLine.toLowerCase()).trim();


	   //very rough search ...must verify for exact match
	   if ((sCurrentLine.indexOf(sSearchSCSI)) >  0)
	   {
	      sFoundSection = (String)arrlFileSect.get(i);

	      String sStartBracket = "[files.scsi";
	      String sPartName = ".";

	      sPartName = sPartName.concat(sSearchSCSI);

	      //first search on the first  possible name
	      if ((sCurrentLine.indexOf(sPartName)) > 0)
	      {
		 if ((sCurrentLine.indexOf("]")) > 0)
		 {
		    if (sCurrentLine.startsWith(sStartBracket))
		    {
		       sStartBracket = sStartBracket.concat(sPartName).concat("]");

		       if ((sCurrentLine.compareTo(sStartBracket)) == 0)
		       {
			  bFound = true;
			  break;
		       }
		    }
		 }
	      }

	   }
	   else
	      continue;
	 }

	 String sFoundString = null;
	 if (bFound)
	 {
	    sFoundString = sFoundSection.substring(1,sFoundSection.length()-1);//remove[]
	 }
         return sFoundString;
    }


    /**
     * Same search as findNewSection for [files.computer.<key>]; a null key also gives null.
     */
    private final static String findNewComputerSection(ArrayList arrlFileSect, String sSearchKey)
    {
		String sCurrentLine = null;
		String sFoundSection = null;
		boolean bFound = false;

		if (arrlFileSect.isEmpty() || sSearchKey == null)
	  		return null;

        sSearchKey = sSearchKey.trim();
        sSearchKey = sSearchKey.toLowerCase();

	for (int i = 0; i < arrlFileSect.size(); i++)
		{
		   sCurrentLine = (String)arrlFileSect.get(i);

		   sCurrentLine = (sCurrentLine.toLowerCase()).trim();


		   //very rough search ...must verify for exact match
		   if ((sCurrentLine.indexOf(sSearchKey)) >  0)
		   {
			   sFoundSection = (String)arrlFileSect.get(i);

			   String sStartBracket = "[files.computer";
			   String sPartName = ".";

			   sPartName = sPartName.concat(sSearchKey);

			   if ((sCurrentLine.indexOf(sPartName)) > 0 && (sCurrentLine.indexOf("]")) > 0 && (sCurrentLine.startsWith(sStartBracket)))
			   {
				   sStartBracket = sStartBracket.concat(sPartName).concat("]");

				   if ((sCurrentLine.compareTo(sStartBracket)) == 0)
				   {
					   bFound = true;
					   break;
				   }
			   }

		   }
		   else
		   	continue;
		 }

	 String sFoundString = null;
	 if (bFound)
	 {
	    sFoundString = sFoundSection.substring(1,sFoundSection.length()-1);//remove[]
	 }
         return sFoundString;
    }

    /**
     * Rewrites each files-section line name = tag, rest so the tag becomes its hmDx entry, e.g.
     * driver = d1, a.sys, a with d1 mapped to d3 keeps driver and writes d3 as the tag. The
     * remaining fields are re-joined with ", " as they stand, the trailing ", " is cut off, and a
     * tag with no entry is written as null.
     */
    private final static ArrayList replaceDx(ArrayList arrlIn, int iIndex)
    {
        String sNextKey;
        String sNullVal = null;
        StringTokenizer st;

        ArrayList arrlSubst = new ArrayList();
        sNextKey = getNextDx(iIndex);

        if (arrlIn.isEmpty())
         return arrlSubst;

      for (int i = 0; i < arrlIn.size(); i++)
         {
            String sLine = (String)arrlIn.get(i);
            StringBuffer sb = new StringBuffer();

            st = new StringTokenizer(sLine,"=");

	    if (st.hasMoreTokens())
	    {
               sb.append(st.nextToken());
               sb.append(" = ");

	       //the value may still start with "=" before the actual Dx key
	       String sStrval = st.nextToken(",");
	       sStrval = sStrval.trim();

	       if (sStrval.startsWith("="))
	       {
                  int iStringIndex = sStrval.indexOf("=");
                  sStrval = sStrval.substring(iStringIndex+1);
                  sStrval = sStrval.trim();
               }

               sb.append((String)hmDx.get(sStrval));
               sb.append(", ");

		 while(st.hasMoreTokens())
		 {
		   sb.append(st.nextToken());
		   sb.append(", ");
		 }
	    }

		sLine = sb.toString();
        sNullVal = sLine.substring(0,(sLine.length()-2));
        arrlSubst.add(sNullVal);
        iNextArrIndx++;
      }
      iNextArrIndx++;//blank line
      return arrlSubst;
   }

   /**----------------------------------------------------------------
    *   importDriver ...main method to import device driver
    *----------------------------------------------------------------*/

   public boolean importDriver(String sFileToProcess, String sDirIn, int osType)
   {
      // Main import step for a new driver: parses the file, rejects a driver already in the
      // database for the same OS (101), suffixes the descriptions with " __OS n" when the same
      // driver exists for other OSes, rejects descriptions already imported with such a suffix for
      // an overlapping OS (105), narrows several scsi descriptions to the best fits, builds
      // database and LCA data (106) and checks PCI ids (107, 108). True means a
      // finishingDriverImport method may follow; the import starts in scsi mode until parsing says
      // otherwise.
      setbSCSI(true);//assume all drivers have scsi section
	  // are you importing a new textmode driver?
      if (!processNewFile(sFileToProcess, sDirIn))
      {
         return false;
      }
	  //is there already an existing driver in the databse?
	  //if there are, are you attempting to import more drivers?
      if ((driverAlreadyExist(osType)))
      {
		
		//are you attempting to load the exact same driver?
		  if (SortForDuplicateDescriptions.isDriverSupportingSameOS(osType,getIDToOS()))
	 	  {
			  RdmDebug.debug("Driver already existed.");
			  arrlComputerDesc.clear();
			  setErrorCode(101);
			  return false;
		  }
		  else
		  {
			  bCreateNewTxtsetupOEMBaseInLocalDir = true;
			  //are you trying to import a driver that is close to the same driver desc in the
			  // database? you are revising the file, since it is close to the same driver
			  //in the database. You are supporting a different OS.
			  if (bSCSI)
			  {
				// The best-fitting description, or else the first one, becomes sDupDesc, which
				// modifyTxtSetupOEMFile suffixes with the OS number.
				sDupDesc = dvUtils.findBestFitDescription(arrlSCSIDesc,osType);
				if (sDupDesc == null)
					sDupDesc = (String) arrlSCSIDesc.get(0);
			  }
			  else
			  {
				sDupDesc = dvUtils.findBestFitDescription(arrlComputerDesc,osType);
				if (sDupDesc == null)
					sDupDesc = (String) arrlComputerDesc.get(0);
			  }

			  // Re-parses the rewritten lines from scratch, as processNewFile does.
			  if (!reProcessNewFile(osType))
			  {
					bCreateNewTxtsetupOEMBaseInLocalDir = false;
					RdmDebug.debug("Driver reprocessing new txtsetup.oem failed.");
					arrlComputerDesc.clear();
					setErrorCode(100);
					return false;
			  }
		  }
	  }
	  else
	  {
		//check the existing descriptions in the DB for drivers that
		//have been modified for a different OS.
		ArrayList arrlNewDesc =null;

		if (bSCSI)
			arrlNewDesc = arrlSCSIDesc;
		else
			arrlNewDesc = arrlComputerDesc;

		if (arrlNewDesc != null)
		{
			for (int iNum = 0; iNum < arrlNewDesc.size(); iNum++)
			{
				String sTest = (String) arrlNewDesc.get(iNum);
				// Each new description is checked for a database description with the same text
				// plus " __OS " whose OS overlaps the request.
				boolean bMore = checkForMoreDriverThatHasBeenModifiedByRDM(sTest,osType);
				if (bMore)
				{
					RdmDebug.debug("Driver already existed.");
		         		arrlComputerDesc.clear();
					setErrorCode(105);
		         		return false;
				}
			}
		}
	  }


      //There might be more then one device description in the source media, and
      //it might not be for the same hardware as the installed device, so keep
      //only the best fitting descriptions.
      if (arrlSCSIDesc.size() > 1)
      {
      		// The display list is stored before narrowing, so the user can still see every
      		// description.
      		setMoreDesc(getShowDescForOSChoice());
	  		setBHasMoreDesc(true);
	  		ArrayList temp = new ArrayList();

	      	// When no best fit is found, the first description is kept.
	      	ArrayList arrlz = dvUtils.findArrayOfBestFitDescriptions(arrlSCSIDesc,osType);

	  		if (arrlz == null)
	  			arrlz = new ArrayList();

	  		if (arrlz.isEmpty())
	  			arrlz.add(arrlSCSIDesc.get(0));

	  		arrlSCSIDesc.clear();
	  		arrlSCSIDesc.addAll(arrlz);
      }
	  //clean up DBTXtMode Array Objects for the new desc
      clearDBTxtModeObjects();

	  //build the SQL objects using the descriptions and other elements.
      if (!buildSQLAndLCAFileData(sDirIn))
      {
		 setErrorCode(106);
     	 return false;
	  }
	  String sEntryExist = null;
      //check to make sure there are no duplicate PCI IDS in the system
      sEntryExist = findDuplicatePCIidInDataBase(arrlNewPCIids);
      //New PCI ids have already been collected in gatherLCAFileInfo().
      //At this point they are compared with existing ids in the database.
      //If a matching driver supports the same OS, return an error to the user.
      if (sEntryExist != null)
      {
		   // "Found" means a PCI id matched but has no main owner; any other value is a
		   // description of the owning driver, and each such driver that exists is then checked
		   // for an overlapping OS.
		   if (sEntryExist.compareToIgnoreCase("Found") == 0)
		   {
			   setErrorCode(108);
		       return false;
	   	   }
		   else
		   {
			 RdmDebug.debug("Found duplicating PCI ids...sDupDesc="+sEntryExist);
			 ArrayList arrlDup = new ArrayList();
			 arrlDup = arrlDupPCIDesc;
				if (arrlDup != null)
				{
				  for (int iNum = 0; iNum < arrlDup.size(); iNum++)
				  {
					sDupDesc = (String) arrlDup.get(iNum);
					if (entryExists(sDupDesc))
					{
						RdmDebug.debug("Entry Exists .sDupDesc="+sDupDesc);
						if (this.isDriverSupportingSameOS(osType))
						{
							RdmDebug.debug("Driver supporting the same OS"+sEntryExist);
							setErrorCode(107);
					      	return false;
					    }
						else
							RdmDebug.debug("Found Dup, but different OS"+sEntryExist);
					}
				  }
				}
				else
				{
					RdmDebug.debug("Entry Notfound sDupDesc="+sEntryExist);
				}
		    }
        }
     return true;
  }

/**return ArrayList of string */
  public ArrayList getShowDescForOSChoice()
  {
	// Descriptions from the scsi list with their outer quotes removed, for display.
	ArrayList arrlData = new ArrayList();
	for (int i= 0; i< arrlSCSIDesc.size(); i++)
	{
		String sVal = (String) arrlSCSIDesc.get(i);
		arrlData.add(cleanDescription(sVal));
	}
	return arrlData;
  }

  /* -------------------------------------------------------------------------*/
 /* buildSQLAndLCAFileData
 *
 *  builds a TxtModeDBParms object with its lca information for each description
 *  -------------------------------------------------------------------------*/
  private final boolean buildSQLAndLCAFileData(String sDirIn)
  {
     TxtModeDBParms txtModeDBParms;
	 TxtModeLCAParms lcaparms;
	 String sDesc;
	 ArrayList arrlNewDrvDesc = new ArrayList();
	 StringBuffer sb;
	 RdmDebug.debug("in buildSQLANDLCA file ... sDirIn "+sDirIn);

	 if (!bSCSI)
	 	arrlNewDrvDesc = arrlComputerDesc;
	 else
	 	arrlNewDrvDesc = arrlSCSIDesc;

	 for (int i = 0 ; i < arrlNewDrvDesc.size(); i++)
	 {

		txtModeDBParms = new TxtModeDBParms();
     	lcaparms = null;

	 	sDesc = (String) arrlNewDrvDesc.get(i);

		txtModeDBParms.setDesc(sDesc);
      	txtModeDBParms.setFile(getTagFile());
        txtModeDBParms.setDirectory(sDirIn);

		txtModeDBParms.setMfg(getiMfg());
		txtModeDBParms.setBScsi(isSCSI());

		sb = new StringBuffer();
		sb.append(sDirIn);

		if (i > 9)
	    	sb.append("0").append(Integer.toString(i)).append(".lca");
		else
	    	sb.append("00").append(Integer.toString(i)).append(".lca");

	 	lcaparms = new TxtModeLCAParms();

	 	lcaparms = gatherLCAFileInfo(sb.toString(), sDesc,sDirIn);

	 	if (lcaparms == null)
			return false;

		txtModeDBParms.setTxtLCAParms(lcaparms);

		//set lca file
	 	txtModeDBParms.setLCAFile(sb.toString());
		// sVersion holds the version read from the inf file during the gatherLCAFileInfo call
		// above.
		txtModeDBParms.setVersion(sVersion);
         //add the newly enterred data to the ArrayList
         addDBTxtModeObjects(txtModeDBParms);
	 }
  	return true;
  }



   public static void addDBTxtModeObjects(TxtModeDBParms txtModeDBParms)
   {
      arrlDBTxtModeObjects.add(txtModeDBParms);
   }

   public ArrayList getDBTxtModeObjects()
   {
      return arrlDBTxtModeObjects;
   }

   public static void setDBTxtModeObjects(ArrayList arrlObject)
   {
      arrlDBTxtModeObjects = arrlObject;
   }

   public void clearDBTxtModeObjects()
   {
      arrlDBTxtModeObjects.clear();
   }


   /**
    * Purpose: Add the DiskSection from base and from the new to the
    * combined arrays
    */
   public boolean finishingDriverImport(String sSrc, String sTgt, int osType)
   {
        ArrayList arrlTgt;
        String path;
        String sPath;
        String sMainBackupFile;

	 	//get a list of OS from the bit value
	 	arrlTgt = dvUtils.deConstructOSList(osType);
	 	Assert.assertNotNull(arrlTgt);

	 	//foreach OS type do the following
		for (int iNum = 0; iNum < arrlTgt.size(); iNum++)
	 	{
		    int iOS = ((Integer)arrlTgt.get(iNum)).intValue();

			//have to clear BaseArrays here else on multiOS import, the base will have left over info from previous import and cause problems.
			clearBaseArrays();
			arrlNewInput.clear();
			// combineAll cleared the computer descriptions in the previous OS pass after saving
			// them, so they are put back before merging again.
			if (!arrlTempComputerDescHolder.isEmpty())
			{
				arrlComputerDesc.addAll(arrlTempComputerDescHolder);
				arrlTempComputerDescHolder.clear();
			}

			boolean bSuccess = initTxtmodeBase(iOS);
			//if not successful this is the first import for this particular OS type
			//and need to build up the base file
		 	if (bSuccess)
            {
			   // appendNewArrays fills the tags and merged sections that finishNewTxtSetupOEM and
			   // postAddDrvr then use, so this order is required.
			   appendNewArrays();

			   if (!finishNewTxtSetupOEM())
			   {
			      return false;
			   }
               //write the combined txtsetup.oem file
               if (!postAddDrvr(iOS))
			      return false;

			}
	 	   else 
	 	   {
				// No base exists yet for this OS, so the new file's own sections become its
				// txtsetup.oem.
				recontructTxtsetupOEM();
				ArrayList combineAll = getCombineAllArray();
				path = dvUtils.mkTxtPath(iOS);
	 	    	sPath = dvUtils.appendBackSlash(path);
                sMainBackupFile = sPath+ "txtsetup.oem";

                if (!IMFileSystem.writeArrayToTxtFile(sMainBackupFile, combineAll))//write to file
                {
		     		RdmDebug.debug("Failed to create "+ sMainBackupFile);
		     		return false;
	         	}
	 		}
		 }


	 	//create the new LCA files.
	    if (!createLCAFile(osType))
		{
			//if lcafile is not created, remove the txtsetup.oem files
		    for (int iNum = 0; iNum < arrlTgt.size(); iNum++)
	 		{
		   		int iOS = ((Integer)arrlTgt.get(iNum)).intValue();
				path = dvUtils.mkTxtPath(iOS);
	 	    	sPath = dvUtils.appendBackSlash(path);
                sMainBackupFile = sPath+ "txtsetup.oem";

				if (IMFileSystem.isFile(sMainBackupFile))
               	   IMFileSystem.deleteFile(sMainBackupFile);
			}


		    return false;
		}

	 	//Copy files from source directory to local repository
	 	String sSrcFiles = dvUtils.fndPath(sSrc);

		RdmDebug.debug("In finishingDriverImport..... sSrc files = "+sSrcFiles);

		// Files are copied from the directory holding the new txtsetup.oem into the target
		// directory.
		if (!dvUtils.copyTxtDriverFiles(sSrcFiles, sTgt, true))
		{
	   		return false;
		}

		// Applies the renamed section and key names to the new file's lines so the copied driver
		// file agrees with the merged base.
		if (bNeedToModifySection)
		{
			recreateTxtSetupOEMFile();
			bCreateNewTxtsetupOEMBaseInLocalDir = true;
		}
		//keep the original txtsetup.oem file of the driver and write
		//the modified one in its place
		  if (bCreateNewTxtsetupOEMBaseInLocalDir)
		  {
		  	String sTemp = dvUtils.mkTxtPath();
		  	sTemp = dvUtils.appendBackSlash(sTemp);
		  	sTemp = sTemp +sTgt;
				sTemp =dvUtils.appendBackSlash(sTemp);
		  	String sPathToTxtSetupOEM = sTemp +"txtsetup.oem";
		  	String fileName2 = sPathToTxtSetupOEM +".original";

		  	// The copied file is kept as txtsetup.oem.original, and arrlNewFile, rewritten above
		  	// or by reProcessNewFile, is written in its place.
		  	if (IMFileSystem.isFile(sPathToTxtSetupOEM))
		  	{
				IMFileSystem.renameFileTo(sPathToTxtSetupOEM,fileName2);
				IMFileSystem.writeArrayToTxtFile(sPathToTxtSetupOEM, getArrlNewFile());
		  	}
		  }
		
		// The archive build list is reset to just this driver's directory.
		dvTxtEdit.clearJarBuildArray();
		dvTxtEdit.addEntryToJarBuildArray(sTgt);

        return true;
    }

    /**
     * Purpose: copies the driver files, records the driver information in the
     * drvinfo ini file and creates the txtsetup.xp file
     */
    public boolean finishingDriverImport(String sSrc, String sTgt, int osType, DrvInfo_Ini_Data drivInfoData)
    {
        ArrayList arrlTgt;

	 	//get a list of OS from the bit value
	 	arrlTgt = dvUtils.deConstructOSList(osType);
	 	Assert.assertNotNull(arrlTgt);

	 	//foreach OS type do the following
		for (int iNum = 0; iNum < arrlTgt.size(); iNum++)
	 	{
		    int iOS = ((Integer)arrlTgt.get(iNum)).intValue();

			//have to clear BaseArrays here else on multiOS import, the base will have left over info from previous import and cause problems.
			clearBaseArrays();
			arrlNewInput.clear();
			if (!arrlTempComputerDescHolder.isEmpty())
			{
				arrlTempComputerDescHolder.clear();
			}
	 	}

	 	//Copy files from source directory to local repository
	 	String sSrcFiles = dvUtils.fndPath(sSrc);

		RdmDebug.debug("In finishingDriverImport..... sSrc files = "+sSrcFiles);

		if (!dvUtils.copyTxtDriverFiles(sSrcFiles, sTgt, true))
		{
	   		return false;
	    }
		// This is the drvinfo_ini method of recording information
		if (!dvUtils.makeDrvInfo_iniFile(sTgt,drivInfoData,false))
		{
			//remove any folders that have been created for txtmode drivers
	   		ArrayList arrlRemoveDir = new ArrayList();
	   		arrlRemoveDir.add(sTgt);
			dvUtils.removeDirs(arrlRemoveDir,true);
			return false;
		}
		if (!createXPTextmodeFile(osType))
			return false;
		
		dvTxtEdit.clearJarBuildArray();
		dvTxtEdit.addEntryToJarBuildArray(sTgt);

        return true;
    }

    /**
     * Rewrites arrlNewFile with the renamed names. Lines recorded in hmModifiedNewLines are
     * swapped whole; otherwise, when sDuplicateSectionName is set, titles holding it after
     * position 5 are renamed, key lines starting with it get the new key with the value cut after
     * its last quote, and other lines containing it, outside the tag file, are changed. Comments
     * and empty lines pass through; the result is stored with setArrlNewFile and null is returned.
     */
    private final ArrayList recreateTxtSetupOEMFile()
    {
    	String sLine;
    	String sIndexedKey = null;
        ArrayList arrlContent = getArrlNewFile();
        ArrayList tempList = new ArrayList();


	if (arrlContent != null && !arrlContent.isEmpty())
	{

   		for (int i = 0; i < arrlContent.size(); i++)
   		{
      			sLine = (String)arrlContent.get(i);

      			if (dvUtils.isValidLine(sLine))
			{
				String sTemp = (String) hmModifiedNewLines.get((Object)sLine);

				if (sTemp != null && sTemp.length() > 0)
				{
					sLine = sTemp;
				}
				else if (sDuplicateSectionName != null)
				{
	     				// References are renamed only when sDuplicateSectionName is set.
	     				int iLocation = (sLine.toLowerCase().indexOf(sDuplicateSectionName.toLowerCase()));

					if (sLine.startsWith("["))
					{
						//if the section is already found then it is not a recent insertion
						if (iLocation > 5)
						{
							String sFirstInsertion =null;
							String sValue = sLine.substring(0, iLocation);

							sFirstInsertion =sValue + this.sModifiedSectionTittle+']';
							sLine = sFirstInsertion;
						}
		 				// The current section title, lower-cased, decides below how a line inside
		 				// it is rewritten.
		 				sIndexedKey = sLine.toLowerCase();
					}
					else
					{
						if (sLine.toLowerCase().startsWith(sDuplicateSectionName.toLowerCase()))
						{
							if (sLine.indexOf("=") > 3)
			       					{
								String sValue = sLine.substring(sLine.indexOf("=")+1);

				  					if (sValue.lastIndexOf("\"")  > 1)
								{
				     				    sValue = sValue.substring(0,sValue.lastIndexOf("\"")+1);
				  					}

								sLine = this.sModifiedSectionTittle +" = "+sValue;
			       					}
						}
						else if (iLocation > 0 && sLine.indexOf("=") > 0 && (sLine.indexOf(sTagFile) < 0))
						{
							//LOOK FOR [files.scsi for scsi cards.
							if (sIndexedKey != null && sIndexedKey.startsWith("[files.scsi"))
							{
								String sTmp = sLine.substring(sLine.lastIndexOf(",")+1);
								sTmp = sTmp.trim();
								String sLineInsert =null;

								// In files.scsi sections only a last comma field equal to the name
								// is replaced, e.g. driver = d1, a.sys, abc becomes driver = d1,
								// a.sys, abc6790 when abc is renamed to abc6790.
								if (sTmp.equalsIgnoreCase(sDuplicateSectionName))
								{
									String sValue = sLine.substring(0,sLine.lastIndexOf(",")+1);

									sLineInsert = this.sModifiedSectionTittle;
									sValue = sValue+' '+sLineInsert;
									sLine = sValue;
								}
							}
							else
							{
								String sValue = sLine.substring(0,iLocation);
								String sFirstInsertion = sValue+this.sModifiedSectionTittle;

								if (iLocation+sDuplicateSectionName.length() < sLine.length())
								{

								String sSecond = sLine.substring(iLocation+sDuplicateSectionName.length());
								sFirstInsertion = sFirstInsertion+sSecond;
								}

					    		sLine = sFirstInsertion;
							}
			       			}
					}
				}

	   		}
			tempList.add(sLine);
   		}
	}

	setArrlNewFile(tempList);

	return null;
    }


    /**
     * Purpose: Build up the final array + string ...
     * and adds the textsetup.oem to the Base
     * the lca zip file.
     */
    public boolean finishingDriverImportFromConsole(String sDrvrDir, int osType)
    {

	 	RdmDebug.debug(" In finishing DriverImport... call from Console");

       		String sPath = dvUtils.mkTxtPath();

	    sPath = dvUtils.appendBackSlash(sPath);
	    String sTarget = sPath+sDrvrDir;
	    sTarget = dvUtils.appendBackSlash(sTarget);

            int iOs;
           	String sDrvrTxtsetupOEM = dvUtils.bldLinuxCaseSensivtivePath("txtsetup.oem",sTarget);
			// mkJar() later builds archives for this same OS value.
			setIOSSupported (osType);
            iOs = DeviceDrvTxtmodeInputMod.iOSTypeThisDriverSupport;
            if (!importDriver(sDrvrTxtsetupOEM, sDrvrDir, iOs)) {
               return false;
           	}
	 	//get a list of OS from the bit value
	 	ArrayList arrlTgt = dvUtils.deConstructOSList(iOs);
	 	Assert.assertNotNull(arrlTgt);

	 	//foreach OS type do the following
		for (int iNum = 0; iNum < arrlTgt.size(); iNum++)
	 	{
		    int iOSEntry = ((Integer)arrlTgt.get(iNum)).intValue();

			//have to clear BaseArrays here else on multiOS import, the base will have left over info from previous import and cause problems.
			clearBaseArrays();
			//reloades the base with OS specific TXTsetup.oem file
			boolean bSuccess = initTxtmodeBase(iOSEntry);

	 	    	if (!bSuccess)
	 	    	{
				recontructTxtsetupOEM();
				ArrayList combineAll = getCombineAllArray();
				String path = dvUtils.mkTxtPath(iOSEntry);
	 	    	    	String sPath1 = dvUtils.appendBackSlash(path);
                String sMainBackupFile = sPath1+ "txtsetup.oem";

                if (!IMFileSystem.writeArrayToTxtFile(sMainBackupFile, combineAll))//write to file
                {
		     		RdmDebug.debug("Failed to create "+ sMainBackupFile);
		     		return false;
	         	}
	 		}
	 	    	else
	 	    	{
				appendNewArrays();
			   if (!finishNewTxtSetupOEM())
			   {
			      return false;
			   }
		           //write the combined txtsetup.oem file
		           if (!postAddDrvr(iOSEntry))
						return false;
	 	    	}
	 	}

	 	//create the new LCA files.
	 	if (!createLCAFile(osType))
		{
		    return false;
		}
	    	
	    dvTxtEdit.clearJarBuildArray();
	    // The archive build list gets the target directory set by processNewFile, which is
	    // sDrvrDir here.
	    dvTxtEdit.addEntryToJarBuildArray(getDir());

        return true;
    }


    /**
     * Purpose: imports the driver, records the driver information in the
     * drvinfo ini file and creates the txtsetup.xp file
     */
    public boolean finishingDriverImportFromConsole(String sDrvrDir, int osType, DrvInfo_Ini_Data drvInfoData)
    {

	 	RdmDebug.debug(" In finishing DriverImport... call from Console");

       	String sPath = dvUtils.mkTxtPath();
	    sPath = dvUtils.appendBackSlash(sPath);
	    String sTarget = sPath+sDrvrDir;
	    sTarget = dvUtils.appendBackSlash(sTarget);

		int iOs;
           	String sDrvrTxtsetupOEM = dvUtils.bldLinuxCaseSensivtivePath("txtsetup.oem",sTarget);
		// Clears the description-to-id map that entryExists reads, before importDriver checks for
		// existing drivers.
		hmPrimeIDToPCI_dbTABLE.clear();
		setIOSSupported (osType);
		iOs = DeviceDrvTxtmodeInputMod.iOSTypeThisDriverSupport;
        if (!importDriver(sDrvrTxtsetupOEM, sDrvrDir, iOs))
        {
           	return false;
       	}
       	if (!dvUtils.makeDrvInfo_iniFile(sDrvrDir,drvInfoData,false))
		{
		    return false;
		}
		if (!createXPTextmodeFile(iOs))
			return false;

		dvTxtEdit.clearJarBuildArray();

        return true;
    }


    /**
     * Builds a txtsetup.oem from the new file alone: [Disks] with the parsed disk lines,
     * [Defaults], then [scsi] or [computer], then every new section not already rebuilt, read from
     * the editor's recorded positions. In computer mode the description count is saved and the
     * list cleared, without the copy that combineAll keeps.
     */
    private final void recontructTxtsetupOEM()
    {
	ArrayList arrlValue;
        ArrayList arrlCombineNew = new ArrayList();
        String sSection = null;
	int iLineNumber;


        arrlCombineNew.add("[Disks]");
        arrlCombineNew.addAll(arrlDiskSectNew);

	arrlCombineNew.add("");  //blank line

        arrlCombineNew.add("[Defaults]");
        arrlCombineNew.addAll(arrlDefaultSectNew);

	if(isSCSI())
        {
		arrlCombineNew.add("");

            	arrlCombineNew.add( "[scsi]");
            	arrlCombineNew.addAll(arrlScsiSectNew);
        }
	else
	{
		arrlCombineNew.add("");

           	arrlCombineNew.add( "[computer]");
           	arrlCombineNew.addAll(mergeComputerDesc());
           	iComputerDesc = arrlComputerDesc.size();
           	arrlComputerDesc.clear();
        }


	ArrayList arrlRemainingSection = new ArrayList();

        arrlRemainingSection = dvTxtEdit.findRemainingSect(arrlWorkingSectList, arrlListAllSectn);

        arrlCombineNew.add("");

	   for (int i = 0; i < arrlRemainingSection.size(); i++) {
          sSection = (String)arrlRemainingSection.get(i);
		  iLineNumber = dvTxtEdit.getLineNum(sSection);
		  arrlValue = dvUtils.readValueKeys(arrlNewFile,iLineNumber);

		  arrlCombineNew.add(sSection);
		  	arrlCombineNew.addAll(arrlValue);
		  arrlCombineNew.add("");  //blank line
	}

        setArrayCombineAll(arrlCombineNew);
    }

   /**
    * Writes one LCA file per database object and then, in scsi mode, a txtsetup.xp in the driver's
    * directory when none exists, or in computer mode a hal.properties entry. The group size is the
    * scsi description count or the saved computer description count; the inner loop takes exactly
    * that many objects per pass, so the object list must hold a multiple of it. A zero size, no
    * scsi descriptions in scsi mode or a failed write returns false.
    */
   private final boolean createLCAFile(int iOsNum)
   {
      ArrayList arrlTemp;
      TxtModeDBParms txtModeDBParms;
      TxtModeLCAParms lcaparms;
      TxtModeLCAParms iTemExists;
      int size = 0;

      if (arrlSCSIDesc.isEmpty())
	  {
	  	if (bSCSI)
			return false;
	  	else
			size = iComputerDesc;
	  }
	  else{
		size = arrlSCSIDesc.size();
   	   }

	  arrlTemp = getDBTxtModeObjects();
      Assert.assertNotNull(arrlTemp);

      txtModeDBParms = null;

	  Iterator itTxtData = arrlTemp.iterator();

	  if (size == 0)
		return false;

      while (itTxtData.hasNext())
      {
         for ( int i = 0 ; i < size; i++)
         {
            txtModeDBParms = ((TxtModeDBParms)itTxtData.next());
   	        lcaparms = new TxtModeLCAParms();

    	    iTemExists = txtModeDBParms.getTxtLCAParms();

	    	String sDirectory = dvUtils.mkTxtPath();
	    	String sLCADir = sDirectory+iTemExists.getLCAFilePath();

    	    ArrayList al = iTemExists.getLCADataArray();
            Assert.assertNotNull(al);

    	    if (!IMFileSystem.writeArrayToTxtFile(sLCADir, al))
    	    {
				RdmDebug.debug("Failed to create LCA file: "+sLCADir);
				return false;
			}

			if (bSCSI)
			{

				String sDrvrPath = iTemExists.getDriverFilePath();
    	    	String sFile = sDirectory + sDrvrPath;

				sFile = dvUtils.appendBackSlash(sFile);


				sFile = sFile + "txtsetup.xp";

				if (!IMFileSystem.isFile(sFile))
				{
					al = iTemExists.getArrlTxtsetupFileData();
					if (!IMFileSystem.writeArrayToTxtFile(sFile,al))
					{
						RdmDebug.debug("Failed to create textsetup.oem file for XP: "+sFile);
						return false;
					}

				}
			}
			else
			{
				// map the OS to the HAL index
				int iOs = iOsNum;
				int iOsIdx ;
				// The OS value maps to an index as coded: 1 gives 2, 2 gives 4, and any other
				// value, including a mask with several bits, gives 7.
				if (iOs == 1)
				{
					iOsIdx = 2;
				}
				else if ( iOs== 2)
				{
					iOsIdx = 4;
				}
				else
				{
					iOsIdx = 7;
				}

				//Create final HAL Properties file
				updateHalPropertyFile(null,iTemExists.getDriverFilePath(),iTemExists.getLCAFile(),iOsIdx,false);

		}

         }//end for

      }//end while
      return true;

  }


   /**
    * Deletes any txtsetup.oem lying directly in the txtmode directory, hands the OS's existing
    * file to dvTxtEdit.renameTxtSetupFile, then writes the combined array in its place.
    */
   private final boolean postAddDrvr(int osType)
   {
      String sMainBackupFile = "txtsetup.oem";

       String path = dvUtils.mkTxtPath();
       path = dvUtils.appendBackSlash(path);
       String sOldBackupFile = path+sMainBackupFile;

       if (IMFileSystem.isFile(sOldBackupFile))
       {
          IMFileSystem.deleteFile(sOldBackupFile);
       }

       path = dvUtils.mkTxtPath(osType);
       path = dvUtils.appendBackSlash(path);
       sMainBackupFile = path+ "txtsetup.oem";


       dvTxtEdit.renameTxtSetupFile(sMainBackupFile);

       if (!IMFileSystem.writeArrayToTxtFile(sMainBackupFile, getCombineAllArray()))
       {
	   RdmDebug.debug("Failed to create "+ sMainBackupFile);
	   return false;
       }
      return true;
   }

	/**
	 * Checks each description of the current mode, without quotes, against the database; each hit
	 * is recorded against its primary id and the last raw match becomes sDupDesc. When any hit
	 * exists, the list and the description-to-id map go to SortForDuplicateDescriptions.
	 */
	private final boolean driverAlreadyExist(int osType)
	{
		String sTemp = null;
		ArrayList arrlDupDescription = new ArrayList();
		boolean bExist = false;
		HashMap hm_IDToOS = new HashMap();

		if (bSCSI)
		{
			for (int iNum = 0; iNum < arrlSCSIDesc.size(); iNum++)
			{
				sTemp = (String) arrlSCSIDesc.get(iNum);
				sTemp = cleanDescription(sTemp);

				if (entryExists(sTemp))
				{
					sDupDesc = (String) arrlSCSIDesc.get(iNum);
					sTemp = cleanDescription(sDupDesc);

					Integer iComputerOS = new Integer(iPrimaryIDExist);
					hm_IDToOS.put(sTemp,iComputerOS);

					arrlDupDescription.add(sTemp);
					bExist = true;
				}
			}
		}
		else
		{
			for (int iNum = 0; iNum < arrlComputerDesc.size(); iNum++)
			{
				sTemp = (String) arrlComputerDesc.get(iNum);
				sTemp = cleanDescription(sTemp);

				if (entryExists(sTemp))
				{
					sDupDesc = (String) arrlComputerDesc.get(iNum);
					sTemp = cleanDescription(sDupDesc);

					Integer iComputerOS = new Integer(iPrimaryIDExist);
					hm_IDToOS.put(sTemp,iComputerOS);

					arrlDupDescription.add(sTemp);
					bExist = true;
				}
			}
		}

	    if (bExist)
			SortForDuplicateDescriptions.setArrlDupDesc(arrlDupDescription,hm_IDToOS);

		return bExist;
	}

   /**
    * For each OS bit in iOsNum, builds that OS's textmode archive, named by
    * dvTxtEdit.fndTxtJarName, from the txtmode file list into the image root. Fails on an empty OS
    * list, a missing image root or a failed archive.
    */
   public boolean mkJar(int iOsNum)
   {
      String sJar;
      ArrayList arrlTmp = new ArrayList();


      //get a list of OS from the bit value
      arrlTmp = dvUtils.deConstructOSList(iOsNum);
      if (arrlTmp.isEmpty())
          return false;

      int size = arrlTmp.size();

      for (int iNum = 0; iNum < size; iNum++)
      {
		iOsNum = ((Integer)arrlTmp.get(iNum)).intValue();

		String sTextModPth = dvUtils.mkTxtPath();

		sTextModPth = dvUtils.appendBackSlash(sTextModPth);

		sJar = dvTxtEdit.fndTxtJarName(iOsNum);

		String sImageDirDest = null;
		InputModuleJarBuilder jarDns;


		if ((sImageDirDest = dvUtils.getImageRoot()) == null)
		    return false;

		ArrayList arrlObjectList = dvTxtEdit.bldTxtModeList(iOsNum, sTextModPth);

		String sSrcRoot = dvUtils.getSrcRoot();
		String sInitialDestPath = sSrcRoot + InputModConstants.DRVR_LOCAL_W32DRIVERS;
		sInitialDestPath = sInitialDestPath +  InputModConstants.DRVR_LOCAL_TXTMODE;

		jarDns = new InputModuleJarBuilder(dvUtils.getRepository());

		if (!jarDns.goZip(arrlObjectList, sJar, sImageDirDest, sInitialDestPath))
		{
	   		 RdmDebug.debug(" returned false...Error");
	   		return false;
		}
	}

	return true;
    }

     /**
      * Uses the OS value stored by the last console import.
      */
     public boolean mkJar()
     {
         return mkJar(iOSTypeThisDriverSupport);
     }

   /**
    * Resolves the LCA file and directory for the description, setting error 114 when it cannot,
    * and deletes them through dvTxtEdit; database rows are left.
    */
   public boolean removeDriver(String sSelectedDriver)
   {

      //do not remove any of the directories.  instead, just
      //remove the lca file of the thse file that are found

      //call getPrimaryIDFr_Description to get the prim Id
     if (!prepDriverPathtoDelete(sSelectedDriver))
	{
        //update Status here
        setErrorCode(114);
        return false;
	}

      if (!dvTxtEdit.deleteDrvDirAndLCAFile())
         return false;

      return true;
   }

    /**
     * Same as removeDriver, then deletes through the template manager the database rows of every
     * id dvTxtEdit finds for the description. Row deletions are not checked, so the result is true
     * once the files are gone.
     */
    public boolean removeDriverEntries(String sSelectedDriver, TemplateManager tplMgr)
    {

        //do not remove any of the directories.  instead, just
        //remove the lca file of the thse file that are found

        //call getPrimaryIDFr_Description to get the prim Id
	     if (!prepDriverPathtoDelete(sSelectedDriver))
	    {
     	    //update Status here
         	setErrorCode(114);
         	return false;
	    }

        if (!dvTxtEdit.deleteDrvDirAndLCAFile())
         return false;

      //Check to see if there is more then 1 lines in the db with
      // the same driver description
        ArrayList arrlMoreDB = dvTxtEdit.findOtherTxtDrvrDescFromDB(sSelectedDriver);

      if (arrlMoreDB != null) {
         for (int i = 0; i < arrlMoreDB.size(); i++)
         {
              //delete the records off the database
                goRemoveDBEntriesInDevTxtEdit(((Integer)arrlMoreDB.get(i)).intValue(), tplMgr);
         }
         return true;
      }
      return true;
   }


   /**
    * Same as the template-manager variant, deleting the rows through a RunDbAction.
    */
   public boolean removeDriverEntries(String sSelectedDriver, RunDbAction rndAction)
   {
      //do not remove any of the directories.  instead, just
      //remove the lca file of the thse file that are found

      //call getPrimaryIDFr_Description to get the prim Id

	     if (!prepDriverPathtoDelete(sSelectedDriver))
	    {
        	//update Status here
        	setErrorCode(114);
        	return false;
	    }

      if (!dvTxtEdit.deleteDrvDirAndLCAFile())
         return false;

      //Check to see if there is more then 1 lines in the db with
      // the same driver description
      ArrayList arrlMoreDB = dvTxtEdit.findOtherTxtDrvrDescFromDB(sSelectedDriver);

      if (arrlMoreDB != null)
      {
         for (int i = 0; i < arrlMoreDB.size(); i++)
         {
           //delete the records off the database
	    	goRemoveDBEntriesInDevTxtEdit(((Integer)arrlMoreDB.get(i)).intValue(),rndAction);
         }
         return true;
      }
      return true;
   }


   /**
    * Always returns true; the deletion result is not reported.
    */
   public boolean goRemoveDBEntriesInDevTxtEdit(int iPrimaryID)
   {
      dvTxtEdit.deleteEntryFrTxtDrvrDB(iPrimaryID);
      return true;
   }


   public boolean goRemoveDBEntriesInDevTxtEdit(int iPrimaryID, RunDbAction rndAction)
   {
      dvTxtEdit.deleteEntryFrTxtDrvrDB(iPrimaryID, rndAction);
      return true;
   }

  /**----------------------------------------------------------------------------------
   * Purpose: deletes the entries from the DB using the template manager
   ---------------------------------------------------------------------------------- */

    public boolean goRemoveDBEntriesInDevTxtEdit(int iPrimID, TemplateManager TemplMgr)
    {
      dvTxtEdit.deleteEntryFrTxtDrvrDB(iPrimID, TemplMgr);
      return true;
    }

    public int getOSType(int iPrimID)
    {
      return dvTxtEdit.getOSTypeFromDB(iPrimID);
    }

    /**
     * Deletes the archives of each OS the description's database entry covers, unless the driver
     * had more than one description, and then resets that flag; an OS value below 1 skips the
     * cleanup.
     */
    public boolean finishingTxtDriverRemove(String sDesc)
    {
		boolean bMoreDesc = isThereMoreDesc();

		int iOS = dvTxtEdit.getOSNumfromDB(sDesc);
	ArrayList arrlOS = new ArrayList();

	if (iOS >= 1)
	{
	arrlOS = dvUtils.deConstructOSList(iOS);

	if (!bMoreDesc)
		cleanZipFiles(arrlOS);

	dvTxtEdit.clearJarBuildArray();
	}

	bHasMoreDesc = false;
	return true;
    }

	/**
	 * Deletes from the image root the archive for each OS value in list (1, 2 and 4 have names)
	 * and then lca.zip; for any other value the path stays the bare image root plus separator.
	 */
	public void cleanZipFiles(ArrayList list)
	{
		//Point to the location where the zip file is located
		StringBuffer sb = new StringBuffer(dvUtils.getImageRoot());
		sb.append(File.separator);

		String sZipLoc;
		for (int i = 0 ; i < list.size(); i++)
		{
			sZipLoc = sb.toString();

			switch (((Integer)list.get(i)).intValue())
	    	{
				case 1 :
						sZipLoc = sZipLoc+"w2ktxtm.zip";

						break;
				case 2 :

						sZipLoc = sZipLoc+"xptxtm.zip";
						break;

				case 4 :

						sZipLoc = sZipLoc+"dnettxtm.zip";
						break;
	       	}

			if (IMFileSystem.isFile(sZipLoc))
		       IMFileSystem.deleteFile(sZipLoc);

		}//end for

		sZipLoc = sb.toString();
		sZipLoc = sZipLoc+"lca.zip";
		if (IMFileSystem.isFile(sZipLoc))
		       IMFileSystem.deleteFile(sZipLoc);
	}


    /**
     * With more than one id, stores the description of each (null for unknown ids) as the list to
     * show and sets the flag; otherwise clears the flag.
     */
    public void checkForMultiID(ArrayList arrlDescIn)
    {
    	String sTest = "";
    	ArrayList arrlDesc  = new ArrayList();

    	if (arrlDescIn.size() > 1)
    	{

	  	 	for (int i = 0; i < arrlDescIn.size(); i++)
	  	 	{
				Integer integerDesc = (Integer)arrlDescIn.get(i);

				sTest = getDescFromPrimID(integerDesc);

				arrlDesc.add(sTest);
			}

			setMoreDesc(arrlDesc);
			setBHasMoreDesc(true);
		}
		else
		{
			setBHasMoreDesc(false);
		}
	}


   /**
    * Turns a description into the paths to delete: its id, database directory and tag file. When
    * that directory under the txtmode path holds a txtsetup.oem it is queued for removal, and the
    * LCA file under the LCA directory is queued in any case. False for null, an unknown id (0) or
    * missing directory or tag data.
    */
   private final boolean prepDriverPathtoDelete(String sDesc)
   {
      String sSRCPath;
      String sDirFileName = null;
      String sLCA = null;
      String sTxtName = null;
      int iPrimID;
      String sDirectory = null;
      String sLCADir = null;

      if (sDesc == null)
      	return false;

      iPrimID = getPrimaryIDFr_Description(sDesc);

      if (iPrimID == 0)
      	return false;

      //get the directory the file is in
      sDirFileName = dvTxtEdit.getDirFromDB(iPrimID);
      //get the file from the diskl file
      sTxtName = dvTxtEdit.getTagFileFromDB(iPrimID);
      if (sDirFileName != null && sTxtName != null)
      {
		  sDirFileName = dvUtils.prependBackSlash(sDirFileName);
		  sTxtName = dvUtils.prependBackSlash(sTxtName);

	      StringBuffer sb = new StringBuffer();
	      sb.append(dvUtils.mkTxtPath());
	      sb.append(sDirFileName);
	      sSRCPath = sb.toString();
	      sSRCPath = dvUtils.appendBackSlash(sSRCPath);


	      String sFindPath = sSRCPath.concat("txtsetup.oem");
	      if (IMFileSystem.isFile(sFindPath))
	      			dvTxtEdit.setSrcPathToDelete(sSRCPath);

	      sDirectory = dvUtils.mkTxtPath();
	      sDirectory = sDirectory+InputModConstants.DRVR_TXTMODE_LCA_PATH;
	      sDirectory = dvUtils.appendBackSlash(sDirectory);

	      sLCA = dvTxtEdit.getLCAFileFromDB(iPrimID);

	      sLCADir = sDirectory.concat(sLCA);

	      dvTxtEdit.setSLCAPathForRemoval(sLCADir);
	      return true;
      }

	 return false;
   }


/**
 * Queues and deletes only the LCA file of the id; the driver directory stays.
 */
public boolean deleleLCAFileOnly(int iPrimID)
{
		String sLCA = null;
		String sDirectory = null;
		String sLCADir = null;

		sDirectory = dvUtils.mkTxtPath();
	    sDirectory = sDirectory+InputModConstants.DRVR_TXTMODE_LCA_PATH;
	    sDirectory = dvUtils.appendBackSlash(sDirectory);

		sLCA = dvTxtEdit.getLCAFileFromDB(iPrimID);

		sLCADir = sDirectory.concat(sLCA);

		dvTxtEdit.setSLCAPathForRemoval(sLCADir);

		return dvTxtEdit.deleteLCAFile();
	}


   /**
    * For each OS value, rebuilds its txtsetup.oem from the drivers still listed in the database:
    * the last listed directory becomes the base and the others are merged onto it through
    * goFinishBaseTxtSetup. The file is written only when the rebuild produced lines; the first OS
    * with no directory returns false after earlier OS files were already written.
    */
   protected boolean rebuildTxtSetupOEMFile(ArrayList arrlOS)
   {
      String path;
      String sMainBackupFile;
      String sPath;
      int iTemp;

      for (int i = 0; i < arrlOS.size(); i ++)
      {
        iTemp = ((Integer)arrlOS.get(i)).intValue();

        path = dvUtils.mkTxtPath(iTemp);
        sPath = dvUtils.appendBackSlash(path);
        sMainBackupFile = sPath + "txtsetup.oem";

        String sOldBackupFile = sMainBackupFile;


        //grab only 1 instance from arrlPrimId...
        //any parm should return a description
        ArrayList arrlAnyDirFromDB = dvTxtEdit.listDirByOSType_FrDB(iTemp);

        Assert.assertNotNull(arrlAnyDirFromDB);
        int iLast = arrlAnyDirFromDB.size()-1;

        if (iLast < 0)
        	return false;//no directory found for this OS type

        // The chosen directory is then removed from the list so it is not merged onto itself.
        String sAnyDirByType = (String)arrlAnyDirFromDB.get(iLast);

        //remove it from the array
        arrlAnyDirFromDB.remove(iLast);

	//at this point you have a directory that is associated with the OS type.
	//proceed with rebuilding the new txtsetup.oem file

        dvTxtEdit.renameTxtSetupFile(sMainBackupFile);

        String sMainSrcFile = dvUtils.mkTxtPath();
        sMainSrcFile = dvUtils.appendBackSlash(sMainSrcFile);

        //clear out old
        clearBaseArrays();
        setbSCSI(true);

     	// If building the base fails, the combined array stays empty from clearBaseArrays and
     	// nothing is written.
     	if (dvTxtEdit.make_TextsetupOEM(sMainSrcFile, sAnyDirByType))
       	{
          RdmDebug.debug("initTxtmodeBase completed.");
          if (arrlAnyDirFromDB.isEmpty()) //this means there was only 1 record , called combineBaseArrays
          	combineBaseArrays();
		  else
		  {
	 			if (!goFinishBaseTxtSetup(arrlAnyDirFromDB,iTemp))
                    		return false;
		  }
       	}


	//ONLY CREATE THE FILE IF THERE IS DATA ELSE YOU WILL BE DELETING INFO
	ArrayList arrlWriteFile = getCombineAllArray();

		if(!arrlWriteFile.isEmpty())
		{
       		if (!IMFileSystem.writeArrayToTxtFile(sOldBackupFile, arrlWriteFile))//write to file
		   	return false;
		}
	}

	return true;
   }

   /**
    * Loads the OS's txtsetup.oem as the base through dvTxtEdit; false means none could be
    * processed, which callers treat as the first driver for that OS.
    */
   protected boolean initTxtmodeBase(int iOS)
   {

        String sMainSrcFile = dvUtils.mkTxtPath(iOS);
        sMainSrcFile = dvUtils.appendBackSlash(sMainSrcFile);
		String sSrcFile = sMainSrcFile + "txtsetup.oem";

		if (!dvTxtEdit.processBaseFile(sSrcFile))
	          return false;
	   return true;
   }

   /**
    * Builds a new base for the OS from the driver list through dvTxtEdit, processes each listed
    * driver's own txtsetup.oem and writes the combined result over the OS file. An empty list
    * returns true without writing; null returns false.
    */
   public boolean initTxtmodeBase(ArrayList arrlDrvrList, int iOS)
   {
        String sMainSrcFile = dvUtils.mkTxtPath(iOS);
        sMainSrcFile = dvUtils.appendBackSlash(sMainSrcFile);
		String sSrcFile = sMainSrcFile + "txtsetup.oem";

		RdmDebug.debug("In intiTxtmodeBase() sSrcFile = "+sSrcFile);

		ArrayList arrlNewBase = dvTxtEdit.make_NewBaseTxtFile(arrlDrvrList, iOS);

		if (arrlNewBase == null)
			return false;

		if (!arrlNewBase.isEmpty())
		{
			if (!goFinishInitTxtSetup(arrlNewBase, iOS))
				return false;

			dvTxtEdit.renameTxtSetupFile(sSrcFile);

			if (!IMFileSystem.writeArrayToTxtFile(sSrcFile, getCombineAllArray()))
				return false;
		}
	   return true;
   }

     /**
      * Purpose: processes the txtsetup.oem file of each driver directory in the
      *          list and builds its SQL and LCA data
      */
     public boolean goFinishInitTxtSetup(ArrayList arrlCurrDrvrTxtList, int iOS)
     {
	 // Each entry's first directory is resolved as a sibling of the current source directory,
	 // joined with the separator-prefixed txtsetup.oem name; processNewFile sets the source path
	 // to that directory, and the next pass strips it again, so each entry uses the same parent.
	 // Failures are only logged, and true is returned unless no source path is set.
	 String sSrcPath;
	 String sSrcFile;
	 String sBnFNReplace = dvUtils.prependBackSlash("txtsetup.oem");

	 for (int i = 0; i < arrlCurrDrvrTxtList.size(); i++)
         {
             String sTxtAddFinPath = (String)arrlCurrDrvrTxtList.get(i);

	     String sFirstDir = dvUtils.getFirstDirFromPathString(sTxtAddFinPath);

             sSrcPath = getDriverSrcPath();
             if (sSrcPath == null)
              return false;

		     sSrcPath = sSrcPath.substring(0,sSrcPath.lastIndexOf(File.separator));

		     sSrcPath = dvUtils.appendBackSlash(sSrcPath);
             sSrcFile = sSrcPath.concat(sFirstDir).concat(sBnFNReplace);

             if (processNewFile(sSrcFile, sFirstDir))
             {
                 if (!buildSQLAndLCAFileData(sFirstDir))
                     RdmDebug.debug("In goFinishInit... sSrcFile ="+sSrcFile+" FAILED buildSQLLCAFileData! ");
                 else
                     RdmDebug.debug("In goFinishInit... sSrcFile ="+sSrcFile+" buildSQLLCAFileData completed ! ");
             }
     }
     return true;
     }

     /**
      * Purpose: Method manages the cycling through the remaining entries in
      *          the db and rebuilds the TXTSETUP.OEM from them.
      */
     public boolean goFinishBaseTxtSetup(ArrayList arrlCurrDrvrTxtList, int iOS)
     {
        // Each listed directory's txtsetup.oem is parsed and merged onto the current base, and the
        // merged result becomes the new base and is reprocessed, so later directories merge on top
        // of earlier ones. Repeated names are processed once; a null or empty name stops with
        // false.
        String sDirFND;
        String sSrc;
	String w2kDirFND = "txtsetup.oem";

	ArrayList arrlDirsAlreadyProcessed = new ArrayList();

	String sNewTxtSrc = dvUtils.prependBackSlash(w2kDirFND);

	sDirFND = dvUtils.mkTxtPath();
        sDirFND = dvUtils.appendBackSlash(sDirFND);

	 for (int i = 0; i < arrlCurrDrvrTxtList.size(); i++)
	 {
  		  String sTextModPthName = (String)arrlCurrDrvrTxtList.get(i);
          if (sDirFND == null || sTextModPthName == null || sTextModPthName.length() <= 0)
       	  return false;

       	  sSrc = sDirFND.concat(sTextModPthName).concat(sNewTxtSrc);

	  if (arrlDirsAlreadyProcessed.contains(sTextModPthName))
		continue;


          if (processNewFile(sSrc, sTextModPthName))//This will process the new txtsetup.oem file
	  {
	    appendNewArrays();
	  if(finishNewTxtSetupOEM())//rebuilds only if old and new is to be combined
            {
               setBaseTxtFileArray(getCombineAllArray());///arrlComboFinal
               dvTxtEdit.processBaseFile();
	       arrlDirsAlreadyProcessed.add(sTextModPthName);
            }
	  }
	}
	 return true;

	   }

   /**
    * Builds a TxtModeDBParms with the description and sUofM as directory; the file name comes from
    * dvTxtEdit only when the description is not yet in the database and stays null otherwise.
    */
   public TxtModeDBParms addEntryIntoSQL_Init(String sDirectory, String sDesc,String sUofM)
   {

      TxtModeDBParms txtDbPrms;

      int iOS = 0;
      String sFile = null;

      if (entryExists(sDesc))
         ;
      else
      {
        iOS = dvTxtEdit.getOSID_From_sSrcPath(sDirectory);

        sFile = dvTxtEdit.getNewTxtDrvrInfo(sDesc);
      }

      // Set the  Database parmaters so we include directory and file info;
      txtDbPrms = new TxtModeDBParms();
      txtDbPrms.setDesc(sDesc);
      txtDbPrms.setDirectory(sUofM);
      txtDbPrms.setFile(sFile);

      return (txtDbPrms);
   }

  /**
   * Ids below 300, including the 0 returned for unknown descriptions, count as absent; a larger id
   * is kept in iPrimaryIDExist for the later OS checks.
   */
  public boolean entryExists(String sDesc)
  {
  	int iID = getPrimaryIDFr_Description(sDesc);

  	if (iID < 300)
  		return false;
  	else
  		iPrimaryIDExist = iID;

	return true;
  }



  /**
   * Looks up the description, without outer quotes, in the description-to-id map; a missing entry
   * or a value that is not an Integer gives 0.
   */
  public int getPrimaryIDFr_Description(String sDesc)
  {

      int iPrimID;
      sDesc = cleanDescription(sDesc);
      HashMap hmData = getHmPrimeIDToPCI_dbTABLE();
      Integer iID = null;

      try
      {
         iID = (Integer) hmData.get(sDesc);
      }
      catch (RuntimeException rte)
      {
         RdmDebug.error("Did not find ID from hashmap.");
         iID = null;
      }

      if (iID == null)
         iPrimID = 0;
      else
         iPrimID = iID.intValue();

      return iPrimID;
   }

   /**
    * The description is the map key and the section key the value, e.g. abc = "Acme" maps "Acme",
    * quotes included, to abc.
    */
   public static void setHashMapScsiValues(String sVal, String sKey)
   {
      hmNewTxtDrvrScsiValues.put(sVal,sKey);
   }


   /**
    * Records a file name whose text after the first dot has exactly three characters, e.g.
    * acme.sys; acme.inf is also recorded as an inf file, while a.b.sys is skipped because its
    * second part is b.
    */
   public static void setDriverFilesArray(String sAddThis)
   {
      if (sAddThis.length() > 0 && sAddThis.indexOf(".") > 0)
      {
         StringTokenizer st = new StringTokenizer(sAddThis,".");
         if (st.hasMoreTokens())
         {
            String sFirstToken = st.nextToken();
            String sSecondToken = st.nextToken();
            if (sSecondToken.length() == 3)
            {
		   arrlDriverFiles.add(sAddThis);
		   if (sSecondToken.equalsIgnoreCase("inf"))
                      setInfFile(sAddThis);
            }
         }
      }
   }

   private final static void setInfFile(String sVal)
   {
      sInfFile = sVal;
      arrlInfFiles.add(sInfFile);
   }

   /**
    * Needs at least one recorded inf file.
    */
   public static String getInfFile()
   {
      return (String)arrlInfFiles.get(0);
   }

    public static ArrayList getInfFiles()
   {
      return arrlInfFiles;
   }

   private final ArrayList getDriverFilesArray()
   {
      return arrlDriverFiles;
   }

    /**
     * Gathers the LCA data for one description: finds its key and files section, lists the driver
     * files, takes the inf line's disk tag to find the driver path, reads manufacturer and version
     * from the inf, in scsi mode collects PCI ids and the txtsetup.xp lines, and composes the LCA
     * lines. Returns null when the section, its lines, an inf line, readable inf data or, in scsi
     * mode, any PCI id is missing.
     */
    public TxtModeLCAParms gatherLCAFileInfo(String sTxtModePth,
 											 String sDescrip, String sUofM)
    {
      TxtModeLCAParms lcaParms;
	  ArrayList arrlCurrentInfPath = new ArrayList();
	  String sFoundSection =null;
	  String sKey =null;
	  String sKeyDrv = null;
	  boolean bWasSCSI = isSCSI();
	  ArrayList pciArrl = new ArrayList();

      StringBuffer sb = new StringBuffer();
   	  sb.append(InputModConstants.DRVR_TXTMODE_LCA_PATH);
      sb.append(File.separator).append(sTxtModePth);
      String sLCAFilePath = sb.toString();

      lcaParms = new TxtModeLCAParms();
      lcaParms.setLCAFile(sTxtModePth);

	  //get the driver list information from txtsetup.oem file
	  //use the description to find the key.
	  //sometimes the description is used by both scsi and
	  //computer for FILES.SCSI/COMPUTER.

	  if (bSCSI)
	    {
		  // scsi descriptions reach their key through hmNewTxtDrvrScsiValues, computer
		  // descriptions through hmComputerDescToKey.
		  sKey = getKeyFromDesc(sDescrip);
		 //based on the key find the appropriate files section
		   sFoundSection  = findNewSection(arrlListAllSectn,sKey);

		}
		else //true for computer drivers
		{
			sKey = (String)hmComputerDescToKey.get(sDescrip);

			sFoundSection  = findNewComputerSection(arrlListAllSectn,sKey);

		}

      arrlDriverFiles.clear();
      // Inf names recorded from here on belong to this description, and the first of them is used.
      int iInfStart = arrlInfFiles.size();

      ArrayList arrlArray;
      pciArrl = null;

      String sTagInfo;

      StringTokenizer stTxt;

      String sInf = null;

       	  if (sFoundSection != null) //houses important driver information
		  {
			arrlCurrentInfPath =  getKeyValueDesc(arrlNewFile,sFoundSection);
			Assert.assertNotNull(arrlCurrentInfPath);

			if (!arrlCurrentInfPath.isEmpty())
			{
				for (int i = 0; i < arrlCurrentInfPath.size(); i++)
				{
		     		String sTxt = (String)arrlCurrentInfPath.get(i);
            		stTxt = new StringTokenizer(sTxt,",");

					if (stTxt.hasMoreTokens())
					{
					  // For source = d1, acme.inf, x the first field is source = d1 and the file
					  // is acme.inf; a file field containing inf after its first character marks
					  // the inf line.
					  sKeyDrv = stTxt.nextToken(); //gets key
					  sTagInfo = stTxt.nextToken();// gets .inf, .dll or .sys
					    sTagInfo = sTagInfo.trim();

					  if (sTagInfo.toLowerCase().indexOf("inf") >0)
						sInf = sKeyDrv;

					  setDriverFilesArray(sTagInfo);
					}
				}//end for

		       arrlArray = new ArrayList();
		       arrlArray.addAll(arrlDriverFiles);
		       lcaParms.setFileLists(arrlArray);
		       if (arrlInfFiles.size() > iInfStart)
		          lcaParms.setSInfFileName((String)arrlInfFiles.get(iInfStart));
		//Now get information in the inf file
		       if (sInf != null)
		       {
			  	String sCleanVal = new StringBuffer("=").toString();

			  	//get the path to the sys, dll and inf
			  	StringTokenizer stClean = new StringTokenizer(sInf,sCleanVal);
			   	// The disk tag after '=' selects the driver path parseDiskSect recorded, e.g. d1
			   	// gives that [Disks] line's directory.
			   	if (stClean.hasMoreTokens())
			   	{
			   	    stClean.nextToken(); //skip the key
			      		sInf = stClean.nextToken().trim();
			      		sInf = getDriverFilesPath(sInf);
	                  	sInf = dvUtils.prependBackSlash(sInf);

                		lcaParms.setDriverFilePath(sInf);


					}


					int iResult = 0;
	   				// If the inf read fails in scsi mode, the second inf name recorded since
	   				// resetArrays is tried; in computer mode the failure is ignored.
	   				if (!getInformationFromInfFile(lcaParms))
	   				{
					 	if (bWasSCSI)
						{
					  		ArrayList arrlInfFileList = getInfFiles();
					  		if (arrlInfFileList.size() > 1)
					  		{
					     		lcaParms.setSInfFileName((String)arrlInfFileList.get(1));
					     		if (getInformationFromInfFile(lcaParms))
					       			iResult = 1;
					  		}
					  	}
					  	else
					  		iResult = 1;
					}
					else
					 	iResult = 1;

					if (iResult != 1)
					 	return null;

					 if (bSCSI == true)
					 {
			   			boolean bParsed;

			 	   		// PCI ids come first from the file's HardwareIds.scsi.<key> section, then
			 	   		// from the inf's manufacturer sections.
			 	   		bParsed =  parseForPCIIDsFromTxtSetupOEMFile(sKey);

						if (bParsed == false)
				 	   	{
				   			if (!isPCIIDAvailable(lcaParms))
                         	  	return null;
	  	            	}
						// The ids are copied because clearPCIArray empties the shared list right
						// after.
						pciArrl = new ArrayList();
	   					pciArrl.addAll(getPCIArray());

	   					lcaParms.setPCIIDs(pciArrl);


	   					arrlNewPCIids.addAll(getPCIArray());

	   					clearPCIArray();

		   				String desc2 = sDescrip;

		   				ArrayList arrlXPArray = dvUtils.rebuildTxtsetupOEMForXP(getArrlNewFile(),desc2);
					   	lcaParms.setTxtsetupFileData(arrlXPArray);
					}

			  //write all of the new information to the necessary files
					arrlArray = composeLCAFileArray(sDescrip,lcaParms);

					Assert.assertNotNull(arrlArray);

					lcaParms.setArrlLCAData(arrlArray);
					lcaParms.setLCAFilePath(sLCAFilePath);
					return lcaParms;
				}//end if inf found
				else
		        	return null;
			}//find failed did not find the section
			else
				 return null;
			}


		   return null;
	    }


	 public void setTxtModeLCAParmsObject(TxtModeLCAParms lcaParms)
	 {
	    arrlLCAFileObjects.add(lcaParms);
	 }


	 /** get the manufacturer and version information from the inf file */
	 public static boolean getInformationFromInfFile(TxtModeLCAParms txtModeLCAParams)
	 {
        // Locates the inf for txtModeLCAParams and reads its manufacturer and version into the
        // static fields. The path is the source directory plus the part of the driver path after
        // the target directory name: with target a and driver path \a\sub\, that part is \sub\.
        // Forward-slash systems look the name up through
        // dvUtils.findLinuxCaseSensivtivePathRecursively. True only when the file exists and a
        // manufacturer is found; the version is optional.
        String sDirectory;
        String sSrcPath;
        String sVal = null;
        String sPartPath2;
        String sInfFile;

	    boolean bResult = false;

        sInfFile = txtModeLCAParams.getSInfFileName();
	    sSrcPath = getDriverSrcPath();

    	if (sSrcPath == null ||  sInfFile == null)
	 	    return false;
	    else
			RdmDebug.debug("In getInformationFromInfFile sSrcPath = "+sSrcPath);

	    sPartPath2 = sSrcPath; //may contain other path info

		String sPartialAndTotal = txtModeLCAParams.getDriverFilePath();

	    sVal = getDir();

		if (sVal.length() > 1)
		{
		    int iFirst_sRoot = sPartialAndTotal.indexOf(sVal) + sVal.length();

			if (sPartialAndTotal.length() > iFirst_sRoot)
			    sPartialAndTotal = sPartialAndTotal.substring(iFirst_sRoot); //just path fragment needed from file name

		}//account for no directory name and begin with just a "\"
		else
		{
			int i = sPartialAndTotal.indexOf(sVal);
			sPartialAndTotal = sPartialAndTotal.substring(i+1);

		}

	    sDirectory = sPartPath2.concat(sPartialAndTotal);

	    if (File.separatorChar == '/') 
	    {     
		    sDirectory = dvUtils.findLinuxCaseSensivtivePathRecursively(
		    	sInfFile, sDirectory, sSrcPath);	    
		    RdmDebug.debug("Linux inf file path..."+sDirectory);
	    }
	    else
	    {
		    sDirectory = dvUtils.appendBackSlash(sDirectory);
	    	sDirectory = sDirectory.concat(sInfFile);
		    RdmDebug.debug("inf file path..."+sDirectory);
	    }

        if (IMFileSystem.isFile(sDirectory))
        {
                  sVal = findMfg(sDirectory);

          if (sVal != null)
             {
		   setSMfg(sVal);

		   sVal = findVersion(sDirectory);

		   if (sVal != null)
		      {
		         setVersion(sVal);
		      }

		   bResult = true;
             }
	   else
		   RdmDebug.debug("Did not find mfg inf file path..."+ sDirectory);
        }
	return bResult;
    }


  /**  --------------------------------------------------------------------------------
  // public static boolean isPCIIDAvailable(TxtModeLCAParms tplParms)
  // Purpose: looks up the PCI ids in the inf file of the driver
  --------------------------------------------------------------------------------*/

   public static boolean isPCIIDAvailable(TxtModeLCAParms tplParms)
   {
		  // Builds the inf path like getInformationFromInfFile, but always cuts after the target
		  // directory name and joins with appendBackSlash; the ids found become the shared PCI
		  // list.
		  String sSrcPath;
		  ArrayList arrlTempPCI;

		  String sPartPath2;
		  String sPartialPath1;
		  String sPartialAndTotal;
		  String sBuff;
		  String sDirectory;
		  String sInfFile;

          sInfFile = tplParms.getSInfFileName();
          sSrcPath = getDriverSrcPath();

    	  if (sSrcPath == null || sInfFile == null)
	 	     return false;

		  sPartPath2 = sSrcPath;
		  sPartialAndTotal = tplParms.getDriverFilePath();

		  sBuff = getDir();

		  sPartialPath1 = sPartialAndTotal.substring(sPartialAndTotal.indexOf(sBuff) + sBuff.length());

		  sDirectory = sPartPath2.concat(sPartialPath1);
	      sDirectory = dvUtils.appendBackSlash(sDirectory);
	      sDirectory = sDirectory.concat(sInfFile);

          if ((IMFileSystem.isFile(sDirectory)))
          {
	         arrlTempPCI = findPCIID(sDirectory);

	         if (arrlTempPCI != null && !arrlTempPCI.isEmpty())
		     {
		   		setPCIIDArray(arrlTempPCI);
                return true;//found PCI in the inf file
             }
		  }

	  return false;
   }
	private final static void setVersion(String sVal)
	{
		sVersion = sVal;
	}

	public static String getVersion()
	{
		return sVersion;
	}

	 private final static void setPCIIDArray(ArrayList arrlVal)
	 {
	    arrlPCI = arrlVal;
	 }


	 /**
	  * Builds the LCA lines: [MassStorageDrivers] with "desc"="OEM" in scsi mode, or [Unattended]
	  * with ComputerType = "desc", OEM in computer mode; then a blank line, [OEMBootFiles], each
	  * driver file and txtsetup.oem last. For Acme in scsi mode the entry is "Acme"="OEM".
	  */
	 public ArrayList composeLCAFileArray(String sDescrip, TxtModeLCAParms txtModeLCAParms)
     {
         ArrayList arrlCompose = new ArrayList();

	 String sEOL = "txtsetup.oem";
	 String sBegin = "";
	 String sBeginF, sBeginS;

	 String sEQ = "=";
	 String sComma = ",";
	 String sMainSection ="";
	 String sAppendEndingInfo;
	 String sDesc;

	 String sFile = "";
	 String sOEM = "OEM";
	 String sOEMLast =null;

	    //Now put all of the information the a working list
	    //get the driver description
	 sDesc = putQuotesOn(sDescrip);

	 if (isSCSI() == true)
	 {
	    sMainSection = "[MassStorageDrivers]";
	    arrlCompose.add(sMainSection);

	    sBegin = sDesc;
	    sAppendEndingInfo = sBegin+sEQ+'"'+sOEM+'"';
	    arrlCompose.add(sAppendEndingInfo);
	 }
	 else
	 {
	    sMainSection = "[Unattended]";
	    arrlCompose.add(sMainSection);

	    sBeginF = "ComputerType = ";
	    sBeginS = sDesc;
	    sBegin = sBeginF +sBeginS;

	    sOEMLast = sComma+" "+sOEM;
	    sAppendEndingInfo = sBegin+sOEMLast;
	    arrlCompose.add(sAppendEndingInfo);
		}

		//create another empty line
		arrlCompose.add("");

		//add to the lca file the oem boot information
		sFile = "[OEMBootFiles]"; //write
		arrlCompose.add(sFile);
		ArrayList arrlEntries =null;
		//extract the information from the lca object
		arrlEntries = txtModeLCAParms.getFileList();

		 for (int i = 0; i < arrlEntries.size(); i++)
		 {
			String sAdd = (String)arrlEntries.get(i);
			arrlCompose.add(sAdd);
		}

		arrlCompose.add(sEOL);//always get copied

		return arrlCompose;
     }

     public static String removeString(String sTxt)
     {
	String sFixedTxt = sTxt;

	//remove any stuff past "," given xxxxx"donut digest","
	//will return "xxxxx"donut digest"

      if (sTxt.trim().length() >  sTxt.lastIndexOf("\"") +1)
      {
         // Only cuts when something follows the last quote and a comma comes after it, e.g. "Acme"
         // stays as it is and "Acme", x loses , x.
         if (!sTxt.endsWith("\""))
         {
            if (sTxt.lastIndexOf(",") > sTxt.lastIndexOf("\""))
            {
	       sFixedTxt = sTxt.substring(0,sTxt.lastIndexOf(","));
      	    }
         }
	 }

      sFixedTxt = sFixedTxt.trim();

      return sFixedTxt;
     }

     /**
      * Removes one pair of outer quotes and wraps the result in quotes, so Acme and "Acme" both
      * give "Acme".
      */
     public String putQuotesOn(String sDesc)
     {
          //first remove all quotes
          String sFixedNoQuotesDesc = cleanDescription(sDesc);
          //add them back in
          StringBuffer sb = new StringBuffer();
          sb.append(sFixedNoQuotesDesc);
          sb.append('"');
          String sFixedDesc = sb.toString();

          sb = new StringBuffer("\"");
          sb.append(sFixedDesc);
          sDesc = sb.toString();

          return sDesc;
     }

    /*---------------------------------------------------------------  **
   //             private final static ArrayList findPCIID(String sFileName)
   //
   // A PCI ID is used to create a Scsi device Key.  It is an identifying parameter
  ------------------------------------------------------------------ */

   private final static ArrayList findPCIID(String sFileName)
    {
	 // Reads the first line after the inf's manufacturer section title, e.g. %Acme% = Acme, NTx86,
	 // collects the model section Acme and decorated names such as Acme.NTx86, and returns the PCI
	 // ids of the first of these sections that yields any. Ids are collected only in scsi mode;
	 // I/O errors are logged and an empty list is returned.
	 BufferedReader br = null;
	 ArrayList arrlReturnArr = new ArrayList();

     try
     {
	    FileReader fr = new FileReader(sFileName);
	    br = new BufferedReader(fr);

	    String sStrLine;
	    //move to the manufacturer section, skipping commented lines such as '; [manufacturer]'
	     while(( sStrLine = br.readLine()) != null)
	     {
	    	 sStrLine = sStrLine.trim();
                 if (sStrLine.startsWith(";") || !sStrLine.startsWith("["))
        		 continue;

		    String sTmp = sStrLine.substring(sStrLine.indexOf("[")+1,sStrLine.lastIndexOf("]"));

	    	    if (InputModConstants.W2K_SECTION_MFG.compareToIgnoreCase(sTmp) == 0)
		       break;
	     }

     ArrayList arrlInnerMfg = new ArrayList();
     String sLine = null;

         // Only the single line after the title is read; a comment there yields no sections.
         if(( sLine = br.readLine()) != null && !sLine.startsWith(";"))
	 {
	       String sRemaining = sLine.substring(sLine.indexOf("=")+1);

	       StringTokenizer st = new StringTokenizer(sRemaining,",");

	       String sFAR = st.nextToken().trim();
	       arrlInnerMfg.add(sFAR);

	       while(st.hasMoreTokens())
	       {
	        String sFirst = sFAR + '.';
	        arrlInnerMfg.add(sFirst + st.nextToken().trim());
	       }
	}//end if


               br.close();

      boolean bIfFnd = false;
      ArrayList arrlArray = null;

      if (!arrlInnerMfg.isEmpty())
      {
         arrlArray = parseInfFile.getSectionEntries(sFileName,(String)arrlInnerMfg.get(0));
         if (!arrlArray.isEmpty() && bSCSI == true)
         {
		    arrlReturnArr = collectIDsFromSection(arrlArray);
		    if (arrlReturnArr.isEmpty() || arrlReturnArr.size() == 0)
                bIfFnd = true;
         }
         else
           bIfFnd = true;
      }

     //try the decorated manufacturer sections
     if (bIfFnd)
     {
          int iSubMfgOUT = 1;
          do
          {
             // Stops once every decorated name has been tried.
             if (iSubMfgOUT >= arrlInnerMfg.size())
                return arrlReturnArr;

             arrlArray = parseInfFile.getSectionEntries(sFileName,(String)arrlInnerMfg.get(iSubMfgOUT));
             if (!arrlArray.isEmpty() && bSCSI == true)
             {
	            arrlReturnArr = collectIDsFromSection(arrlArray);
		        if (!arrlReturnArr.isEmpty() && arrlReturnArr.size() > 0)
                    bIfFnd = false;
             }
             iSubMfgOUT++;
          } while (bIfFnd || iSubMfgOUT < arrlInnerMfg.size());
     }

     return arrlReturnArr;
     }
     catch (FileNotFoundException fnfe)
     {
        RdmDebug.error("File not found", fnfe);
     }
     catch (IOException ioe)
     {
        RdmDebug.error("An error occurred.", ioe);
     }

     return arrlReturnArr;
    }


    /**
     * Parses the last comma-separated field of each line as a PCI id and keeps those that parse;
     * lines without a comma after their first character, and non-PCI values, are skipped.
     */
    public static ArrayList collectIDsFromSection(ArrayList arrlArray)
    {
        String  sContent;
		ArrayList arrlPCIID = new ArrayList();
		String iStr;

        for (int iCtr_In = 0; iCtr_In < arrlArray.size(); iCtr_In++)
        {
           sContent = (String)arrlArray.get(iCtr_In);

           int iFirstPos = sContent.lastIndexOf(",");
           int iEnd = sContent.length();

           if (iFirstPos > 0)
           {//get last portion of the string
	      	String sNew = sContent.substring(sContent.lastIndexOf(",")+1).trim();

	   	    iStr = parseForPCIID(sNew);

	   	    if (iStr != null)
		  		arrlPCIID.add(iStr);
	   	}
	    }
	    return arrlPCIID;
	  }

/**
  * --------------------------------------------------------
  * Purpose:  parse the pci information to extract the
  *           vendor, device and subsystem ids from an
  *           id of the form PCI\VEN_XXXX&DEV_XXXX&SUBSYS_XXXXXXXX
  * --------------------------------------------------------
  */


    private final static String parseForPCIID(String sIDToCheck)
    {
	  StringBuffer sbPCISCSIDevice = null;

      if (sIDToCheck == null || sIDToCheck.length() == 0)
      	  return null;

     if (!sIDToCheck.toUpperCase().startsWith("PCI\\VEN"))
	 		return null;

    // Drops the PCI\VEN prefix; the remaining &-separated parts are the vendor, DEV_, SUBSYS_ and
    // any REV part, which is ignored. PCI\VEN_ABCD&DEV_1234&SUBSYS_5678ABCD gives the vendor part
    // as returned by stripOffExtraCharsBegin, then 1234, then 5678ABCD, joined without separators;
    // a vendor part with nothing after it gives null.
    String sKey = sIDToCheck.substring(7);

    //POSSIBILITIES SHOULD BE
    //VEN_XXXX&DEV_XXXX&SUBSYS_XXXX&REV_XX
    StringTokenizer stPCI_ID = new StringTokenizer(sKey,"&");
    sbPCISCSIDevice = new StringBuffer();
    String sTemp;
    String sValue;

    if (stPCI_ID.hasMoreTokens())
    {
        sTemp = stPCI_ID.nextToken();
        sValue = parseInfFile.stripOffExtraCharsBegin(sTemp, "_");
        sbPCISCSIDevice.append(sValue);

				if (!stPCI_ID.hasMoreTokens())
					return null;

				//DEV_1234
				sTemp = stPCI_ID.nextToken();
				// DEV and SUBSYS_ are matched case-sensitively, unlike the PCI\VEN prefix, and a
				// part not starting with them is skipped.
				if (sTemp.startsWith("DEV"))
				{
			      	sTemp = sTemp.substring(4);
			      	sbPCISCSIDevice.append(sTemp);
				}

				if (stPCI_ID.hasMoreTokens())
			   	{
		      		//SUBSYS_XXXX
					sTemp = stPCI_ID.nextToken();
	      			if (sTemp.startsWith("SUBSYS_"))
			      	{
			      		sTemp = sTemp.substring("SUBSYS_".length());
			      		sbPCISCSIDevice.append(sTemp);
			      	}
			   	}
		}

         return sbPCISCSIDevice.toString();
   }


/******************************************************************************|
/* private final static String findMfg(String sFileName)*/
/* parse the inf files to get the needed info
 * mfg is the found in the strings section.
/******************************************************************************|  */
   private final static String findMfg(String sFileName)
   {
     // read the provider from the [version] section and
     // look its value up in the [strings] section

     String sVal = parseInfFile.getProfileValue(sFileName,InputModConstants.W2K_SECTION_VERSION,
									InputModConstants.W2K_DRVR_INFKEY_PROVIDER);

        // The provider value is cut after its last % and passed through stripOffExtraChars with %,
        // and that result is the key looked up in the strings section; a null provider gives null.
        if (sVal != null)
        {
           String sWhereIsIt = sVal.substring(0,sVal.lastIndexOf("%")+1);
	   String sClean = "%";

	   String sTest = parseInfFile.stripOffExtraChars(sWhereIsIt,sClean);

	   sVal = parseInfFile.getProfileValue(sFileName,InputModConstants.W2K_SECTION_STRINGS,
										sTest);
        }

     return sVal;
   }

   public static String getSMfg()
   {
      return sMfg;
   }


   /**
    * Sets iMfg to 100 and returns it, so buildSQLAndLCAFileData stores 100 as the manufacturer
    * number.
    */
   public static int getiMfg()
   {
      iMfg = 100;
      return iMfg;
   }

   public static void setSMfg(String sVal)
   {
      sMfg = sVal;
   }

   public void setiMfg(int iVal)
   {
      iMfg = iVal;
   }

    public static void setbSCSI(boolean bVal)
    {
        bSCSI = bVal;
    }

    public static boolean isSCSI()
    {
        return bSCSI;
    }

    public static void addDB_EntryToArray(TxtModeDBParms txtDBModeParms)
    {
       arrlDB_Entries.add(txtDBModeParms);
    }

    public ArrayList getDB_EntryArray()
    {
       return arrlDB_Entries;
    }

    public static String getDriverSrcPath()
     {
        return sDriverSrcPath;
     }

     /**
      * Keeps the directory part of a file path, after converting to forward slashes on such
      * systems, e.g. /src/drv/txtsetup.oem gives /src/drv.
      */
     public static void setSrcPath(String sVal)
     {
	String sPath = null;

      if (File.separatorChar != '\\') 
      { 
   		sVal = dvUtils.substitueWithForwardSlash(sVal);
      }    
       sPath = sVal.substring(0,sVal.lastIndexOf(File.separator));
       RdmDebug.debug("Setting sSrcPath.... Global sSrcPath  ="+sPath);
       sDriverSrcPath = sPath;
     }

    /**
     * Trims, removes one leading and one trailing quote and trims again, e.g. a padded "Acme"
     * gives Acme; null is returned as it is.
     */
    public static String cleanDescription(String sDesc)
    {
        if (sDesc != null)
        {
         sDesc = sDesc.trim();

         if (sDesc.startsWith("\""))
         {
            sDesc = sDesc.substring(1);
         }

         if (sDesc.endsWith("\""))
         {
            sDesc = sDesc.substring(0,sDesc.length() - 1);
         }
         return (sDesc.trim());
      }
      return sDesc;
    }

    /**
     * Collects the base file's descriptions: through its [Defaults] names, reading each named
     * section once per run of equal names and switching to computer mode for the name computer, or
     * without defaults from the scsi section and else the computer section. Each key = description
     * line, trimmed by removeString, maps its description to its key; in computer mode the list
     * also becomes the computer description list.
     */
    public static ArrayList searchForDesc()
    {
         ArrayList arrlVal = null;
         ArrayList MainContentArr = new ArrayList();

         ArrayList arrBase = getBaseTxtFileArray();

         String sDescKey = null;
         StringTokenizer st;
         ArrayList arrlCurrentDesc;
         String sValues;
         String sLastKey;

           arrlVal = getKeyValueDesc(arrBase,saSection[1]);



	  if (!arrlVal.isEmpty())
          {

           sLastKey = "last description";

           for (int i = 0; i < arrlVal.size(); i++)
           {
                 sValues = ((String) arrlVal.get(i)).trim();

                 arrlCurrentDesc = new ArrayList();

                 if (!sValues.startsWith("#"))
                 {
                    st = new StringTokenizer(sValues, "=");
                    if (st.hasMoreTokens())
                    {
                       sDescKey = st.nextToken().trim();

                       if ((sDescKey.compareToIgnoreCase(sLastKey)) != 0)
                       {
                         if ((sDescKey.compareToIgnoreCase("computer")) == 0) {
                            setbSCSI(false);
                         }

                         sLastKey = sDescKey;

                         arrlCurrentDesc = getKeyValueDesc(arrBase, sDescKey);
    	           MainContentArr.addAll(arrlCurrentDesc);

                       }
	            }
                 }
	      }

      } else {
	   MainContentArr = removeExtraStrings(getKeyValueDesc(arrBase,saSection[2]));
	   if(MainContentArr == null || MainContentArr.isEmpty()) 
	   {
	       MainContentArr = removeExtraStrings(getKeyValueDesc(arrBase,"computer"));
	       if (MainContentArr != null || !MainContentArr.isEmpty())
           	  setbSCSI(false);
	   }
      }




      ArrayList arrlNew = new ArrayList();
      String sRightSide;

      if (!MainContentArr.isEmpty())
      {
         for (int i = 0; i < MainContentArr.size(); i++)
         {
              sRightSide = removeString((String)MainContentArr.get(i)).trim();
	      arrlCurrentDesc = new ArrayList();
			  if (!sRightSide.startsWith("#") && sRightSide.indexOf("=") > 1)
	      		{

                 	st = new StringTokenizer(sRightSide, "=");
                 	if (st.hasMoreTokens())
                 	{

                    	sDescKey = st.nextToken().trim();

                       //key in Files.scsi
                       sValues = st.nextToken().trim();


                       setHashMapScsiValues(sValues,sDescKey);
                       arrlNew.add(sValues);
                 	}
	     		}
		 }
	 }

         if (!bSCSI)
           setArrlComputerDesc(arrlNew);


         return arrlNew;
     }

     /**
      * Key recorded for a [scsi] description, or null.
      */
     public static String getKeyFromDesc(String sDescrip)
     {
       return (String)hmNewTxtDrvrScsiValues.get(sDescrip);
     }

     public static ArrayList getPCIArray()
     {
         return arrlPCI;
     }

     public static void clearPCIArray()
     {
         arrlPCI.clear();
     }

    public static String getTagFile()
    {
        return sTagFile;
    }

    public static void setTagFile(String sVal)
    {
      sTagFile = sVal;
    }

    public void setDB_DeviceDriver(ArrayList arrlDrivers)
    {
        dvTxtEdit.setDBDevDrvTxt(arrlDrivers);
    }

    public void populateDescriptionDB()
    {
        dvTxtEdit.listTxtDrvrDescFromDB();
    }

    public ArrayList findAllTxtDrvrAssocWithThisDesc(String sDrvDesc)
    {
        return dvTxtEdit.findOtherTxtDrvrDescFromDB(sDrvDesc);
    }


    /**
     * Zips the files of the txtmode LCA directory into lca.zip in the image root; a missing image
     * root gives false.
     */
    public boolean mkLCAJar()
    {
        String sJar = "lca.zip";
        ArrayList objectList;
        String sImageDirDest = null;
        InputModuleJarBuilder jarDns;

    	sImageDirDest = dvUtils.getImageRoot();

		if (sImageDirDest == null)
		return false;


		objectList  = bldTxtModeLCAList();
	    String sSrcRoot = dvUtils.getSrcRoot();
   		String sInitialDestPath = sSrcRoot  + InputModConstants.DRVR_LOCAL_W32DRIVERS;

		//begin creating the jar files.

		jarDns = new InputModuleJarBuilder(dvUtils.getRepository());

		if (!jarDns.goZip(objectList, sJar, sImageDirDest, sInitialDestPath))
		{
	   		 return false;
		}

        return true;
     }

     /**
      * Lists every file InputModuleJarBuilder.gobuildList finds under the txtmode LCA directory of
      * the source root.
      */
     public ArrayList bldTxtModeLCAList()
     {
		String sTemp;
	    ArrayList arrlArray = new ArrayList();
	    String sSrcRoot = dvUtils.getSrcRoot();


		sTemp = sSrcRoot + InputModConstants.DRVR_LOCAL_W32DRIVERS +
					InputModConstants.DRVR_LOCAL_TXTMODE + InputModConstants.DRVR_TXTMODE_LCA_PATH;

		arrlArray.addAll(InputModuleJarBuilder.gobuildList(sTemp));

		return arrlArray;
     }

   /**
    * Reads the version key of the inf's version section and strips quotes with stripOffExtraChars.
    */
   private final static String findVersion(String sFileName)
   {
     String sFile = sFileName;
     String sVal = null;

     // Try to move directly to [version] section
     sVal = parseInfFile.getProfileValue(sFile,InputModConstants.W2K_SECTION_VERSION,
											InputModConstants.W2K_DRVR_INFKEY_VERSION);

     sVal = parseInfFile.stripOffExtraChars(sVal,"\"");

     return sVal;
   }

   /**
    * Empties the base and combined lists in place; after setBaseTxtFileArray(getCombineAllArray())
    * both fields hold one list, so clearing either clears both.
    */
   public void clearBaseArrays()
   {
	    arrlBaseFile.clear();
	    arrlComboFinal.clear();
	    dvTxtEdit.clearJarBuildArray();
   }

   public HashMap getHmPrimeIDToPCI_dbTABLE()
   {
       return hmPrimeIDToPCI_dbTABLE;
   }

   public static void setHmPrimeIDToPCI_dbTABLE(HashMap hm_arg1)
   {
      hmPrimeIDToPCI_dbTABLE = hm_arg1;
   }
/**
       * Purpose: Method find the next available directory
       *          to place a driver instance in the
       *          txtmode directory.
       */
public static String findNextAvailableDir()
{
		//for the first time through, if there is not a directory start there
		String sNextDir = "a";

    	ArrayList arrlTxtDirs = new ArrayList();
		String sTemp = dvUtils.mkTxtPath();

    	arrlTxtDirs = dvUtils.listDir(sTemp);
		Assert.assertNotNull(arrlTxtDirs);

         // no directories found
		if (arrlTxtDirs.isEmpty())
			return sNextDir;

		String sTmp;
		ArrayList arrlArray = new ArrayList();

		 // Per-OS directories and the LCA directory are left out; the remaining names, made
		 // relative and sorted, go to firstAvailableDir, and a is used when the txtmode directory
		 // is empty.
		 for (int i = 0; i < arrlTxtDirs.size(); i++)
		 {
			sTmp = (String) arrlTxtDirs.get(i);

			if (sTmp.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_W2K) < 0)
				if (sTmp.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_XP) < 0)
					if (sTmp.indexOf(InputModConstants.DRVR_LOCAL_TXTMODE_NET) < 0)
						if (sTmp.indexOf(InputModConstants.DRVR_TXTMODE_LCA_PATH) < 0)
							arrlArray.add(sTmp);
		}

        arrlArray = dvUtils.stripLeadingPath(arrlArray, sTemp);

        arrlArray = dvUtils.sortArray(arrlArray);

        sNextDir = dvUtils.firstAvailableDir(arrlArray);

		return sNextDir;
}

	public static ArrayList getArrlMoreDesc()
	{
		return arrlMoreDesc;
	}

	public boolean isThereMoreDesc()
	{
		return bHasMoreDesc;
	}

	public static void setMoreDesc(ArrayList arrlMore)
	{
		arrlMoreDesc = arrlMore;
	}

	public static void setHmPrimeIDToDescription(HashMap temp)
	{
		hmPrimeIDToDescription = temp;
	}


	public String getDescFromPrimID(Integer iID)
	{
		String  sTxt = null;

		if (hmPrimeIDToDescription.containsKey(iID))
			sTxt = (String) hmPrimeIDToDescription.get(iID);

		return sTxt;
	}

	public void setBHasMoreDesc(boolean bVal)
	{
		bHasMoreDesc= bVal;
	}


	public int getErrorCode()
	{
		return iErrorCode;
	}

	public static void setErrorCode(int iVal)
	{
		iErrorCode = iVal;
	}

	private final void setIOSSupported(int iVal)
	{
		iOSTypeThisDriverSupport = iVal;
	}

    protected static void setArrlComputerDesc(ArrayList arrlVal)
    {
		arrlComputerDesc = arrlVal;
    }

	private final void setArrlSectnKeys(ArrayList arrlVal)
	{
	  arrlSectnKeys = arrlVal;
	}

	private final void setArrlScsiSectNew(ArrayList arrlVal)
	{
	  arrlScsiSectNew = arrlVal;
	}

	private final void setArrlSCSIDesc(ArrayList arrlVal)
	{
       arrlSCSIDesc  = arrlVal;
	}

	private final void setArrlWorkingSectList(ArrayList arrlVal)
	{
	    arrlWorkingSectList = arrlVal;
	}

	private final void setArrlDiskSectNew(ArrayList arrlVal)
	{
	    arrlDiskSectNew = arrlVal;
	}

	private final ArrayList getDiskSectNew()
	{
	    return arrlDiskSectNew;
	}

  public static void setNewConfigSection(String sTemp)
  {
	  if (!arrlNewConfigSection.contains(sTemp))//make sure an element does not show up twice
        arrlNewConfigSection.add(sTemp);
  }


  public static ArrayList getNewConfigSection()
  {
     return arrlNewConfigSection;
  }

/**
 * Add, delete or modify an entry
 * keep track by adding a prepending an add or delete nummber before document number
 */
  	public void updateHalPropertyFile(String data, String tag, String docNum, int os,boolean del)
  	{
   		// Rewrites hal.properties under the repository's HAL image directory. The entry is
   		// data;os=docNum;tag when data is given, otherwise new<N>;os=docNum;tag, or
   		// delete<N>;0=docNum;tag when deleting, with N the file's current line count. Lines
   		// mentioning docNum are dropped on delete and otherwise kept unless they contain the
   		// entry; other lines are kept unless they start with it. The entry is appended unless
   		// deleting or already present.
   		String sType = "new";
   		StringBuffer sb = new StringBuffer();

	    if (del)
   		{
			sType = "delete";
			os = 0;
	    }


       	String sExePath = dvUtils.geBaseFromPanelDrivers();
        String sBaseDrivRepos = sExePath+File.separator+"repository";
    	String sBaseDrivImgDir =  sBaseDrivRepos+InputModConstants.DRVR_REPOSITORY_HAL_IMAGEDIR ;
    	sBaseDrivImgDir =  dvUtils.appendBackSlash(sBaseDrivImgDir);
    	sBaseDrivImgDir =  sBaseDrivImgDir.concat("hal.properties");

   		boolean bTestFirstTime = false;
   		ArrayList finalarray = new ArrayList();
   		int iNum = 0;
   		ArrayList arrlContents = new ArrayList();
   	    arrlContents = IMFileSystem.readFile(sBaseDrivImgDir);

        if (arrlContents != null)
   			iNum = arrlContents.size();

   		if (data != null && data.length() > 1)
   		{
		 	// fixPath doubles the separators of tag, so with a backslash separator \a\ becomes
		 	// \\a\\.
		 	sb.append(data).append(";").append(new Integer(os).toString()).append("=").append(docNum);

		 	if(tag != null)
		 		sb.append(";").append(fixPath(tag));
		}
		else
		{
		 	sb.append(sType).append(iNum).append(";").append(new Integer(os).toString()).append("=").append(docNum);

		 	if(tag != null)
		 		sb.append(";").append(fixPath(tag));
		}

		for (int i = 0; i < iNum; i++)
		{
			String sTemp = (String)arrlContents.get(i);

			if (isValidLine(sTemp))
			{
				if (sTemp.indexOf(docNum) > 0)
				{
		    		if (del)
					{
				    	bTestFirstTime = true;
		    		}
			    	else if ((sTemp.indexOf(sb.toString())) < 0)
					{
						finalarray.add(sTemp);
					}
				}
				else
				{
				    if ((sTemp.indexOf(sb.toString())) == 0)
						bTestFirstTime = true;
					else
						finalarray.add(sTemp);
				}
			}
			else
				finalarray.add(sTemp);
			}

			if (!bTestFirstTime)
			{
		   		if (!del)
				{
					finalarray.add(sb.toString());
				}
			}

		if (IMFileSystem.writeArrayToTxtFile(sBaseDrivImgDir, finalarray)) //write to file
		    ;
		else
			RdmDebug.debug("Failed to create LCA file: "+sBaseDrivImgDir);
   	}



	/**
	 * This method accepts the following Path c:\path
	 * and converts it to
	 * c:\\path
	 */

	private final static String fixPath (String sVal)
	{
	   // Rebuilds the path with every separator doubled and a doubled one at each end, e.g. \a\b
	   // on a backslash system gives \\a\\b\\; an empty path gives just the leading pair.
	   String myPath = "\\\\";

	   if (sVal.length() > 0)
	   {
        	sVal = dvUtils.stripOffFront(File.separator, sVal);

            StringTokenizer st = new StringTokenizer(sVal,File.separator);

        	 while (st.hasMoreTokens())
             {

	        myPath = myPath+ st.nextToken();
                myPath = myPath + "\\\\";
             }

             return myPath;
           }

	   return myPath;
	}

  /**
   * For each driver directory under the alternate txtmode path, parses its txtsetup.oem with a
   * destination taken from an earlier upgrade or the next free directory. A driver not already in
   * the database for this OS gets its database and LCA data built, its source and destination
   * recorded both ways and, when new, its destination directory created; otherwise the existing
   * driver's own txtsetup.oem is parsed again. Always returns true.
   */
  public boolean updateTxtmodeDrivers(ArrayList arrlUpdateDesc, int iOSNum, ArrayList arrlDrvr)
  {
    setArrlTxtDriverUpgrade(arrlDrvr);

    boolean bValue = true;

    clearBaseArrays();

    String path = dvUtils.mkTxtPath(iOSNum);
    String sPath = dvUtils.appendBackSlash(path);
    String sSrcFile = sPath + "txtsetup.oem";

    RdmDebug.debug("In updateTxtmodeDrivers() sSrcFile = "+sSrcFile);

    String sBasePath = dvUtils.mkAlternateTxtPath();

    sBasePath = sBasePath+File.separator;

    String sTxtModeDir = dvUtils.mkTxtPath();

    if (IMFileSystem.assertNotNull(arrlDrvr))
    {
      dvTxtEdit.setDBDevDrvTxt(arrlDrvr);
      dvTxtEdit.listTxtDrvrDescFromDB();
   }

    if (IMFileSystem.assertNotNull(arrlUpdateDesc))
    {
	 for (int i = 0; i < arrlUpdateDesc.size(); i++)
	 {
          String sDrvDir = (String)arrlUpdateDesc.get(i);
          String sTmp = sBasePath+sDrvDir;

	      sTmp = sTmp+File.separator+"txtsetup.oem";

	      boolean bExists = false;

	      setbSCSI(true);

	      String sDest = getHmUpgradableDestDir(sDrvDir);
	      if (sDest == null)
		  {
		  	sDest = dvUtils.findNextAvailableDir(true);
		  }
		  else
		  	bExists = true;

          if (processNewFile(sTmp,sDest))
          {
              String sTp = sDest;
              if (!upgradingDriverExistsAlready(iOSNum))
              {
                  if (buildSQLAndLCAFileData(sDest))
	       	      {
	                setHmUpgradableDestDir(sDrvDir,sDest);
			        setHmUpgradableDestDirReverse(sDest,sDrvDir);
	                setArrlUpgradableDir(sDrvDir);
			        if (!bExists)
			        {
	                   //create the directory for the upgraded driver
	                   String sNewDir = dvUtils.appendBackSlash(sTxtModeDir);
			           sNewDir = sNewDir+sDest;
			           File createDirectory = new File(sNewDir);
			           createDirectory.mkdir();
			        }
	              }
		}
		else
		{
        	String sPath1 = dvUtils.mkTxtPath();
        	String sPth2 = dvUtils.appendBackSlash(sPath1);
		    sDrvDir = sPth2+sCurrentDirectory;
		    sDrvDir = dvUtils.appendBackSlash(sDrvDir);
            String sFile = sDrvDir+"txtsetup.oem";
            processNewFile(sFile,sCurrentDirectory);
	      }
	   } //PROCESSED ABOVE CALL ON PROCESS NEW FILE
	} //FOR LOOP ON BUILDING ALL OF THE SQL UPGRADS AND LCA FILE DATA
     } //END UPDATE DESCT

    return  bValue;
 }

    /**
     * Merges the driver parsed last onto the current base, or builds a base from it when none is
     * loaded, then makes the result the new base and reprocesses it so the next upgrade merges on
     * top. Always returns true.
     */
    public boolean finishingDriverUpgrades()
    {
      ArrayList arrlBase = getBaseTxtFileArray();

        if (arrlBase != null && !arrlBase.isEmpty())
        {
		   appendNewArrays();
               //add to the new section newarray and to combined arrays if TXTSETUP file changes
               if (finishNewTxtSetupOEM())
               {
                       setBaseTxtFileArray(getCombineAllArray());
                       dvTxtEdit.processBaseFile();
               }
      }
      else
      {
        recontructTxtsetupOEM();
        setBaseTxtFileArray(getCombineAllArray());
         dvTxtEdit.processBaseFile();
    }

    return true;
}


/**
 * Returns true when the driver has no descriptions or its first description is in the database,
 * false otherwise. When the first description found in the database has an entry covering iOSNum,
 * the driver is marked existing and its database directory kept in sCurrentDirectory.
 */
public boolean upgradingDriverExistsAlready(int iOSNum)
{
    boolean bReturn = true;
    String sTemp;
    if (bSCSI)
    {
      int iNum = 0;
      //find the first description that is already in the DB
      while (true)
      {
         if (iNum >= arrlSCSIDesc.size())
            return bReturn;

         sTemp = (String) arrlSCSIDesc.get(iNum);
         sTemp = cleanDescription(sTemp);

         if (entryExists(sTemp))
            break;

         bReturn = false;
         iNum++;
      }

      int iPrime  = getPrimaryIDFr_Description(sTemp);
      int iTypeDB = dvTxtEdit.getOSTypeFromDB(iPrime);

      ArrayList arrlTemp = dvUtils.deConstructOSList(iTypeDB);
      Integer iOS = new Integer(iOSNum);

      //EXACT MATCH...Is the same os included in the database
      if (arrlTemp.contains(iOS))
      {
          setbExists(true);
          sCurrentDirectory = dvTxtEdit.getDirFromDB(iPrime);
      }
      return bReturn;
    }

    if (!arrlComputerDesc.isEmpty())
    {
         sTemp = (String) arrlComputerDesc.get(0);
         sTemp = cleanDescription(sTemp);
         if (entryExists(sTemp))
         {
                int iPrime  = getPrimaryIDFr_Description(sTemp);
	            int iTypeDB = dvTxtEdit.getOSTypeFromDB(iPrime);

	            ArrayList arrlTemp = dvUtils.deConstructOSList(iTypeDB);
                Integer iOS = new Integer(iOSNum);

                //EXACT MATCH...Is the same os included in the database
                if (arrlTemp.contains(iOS))
                {
                    setbExists(true);
                    sCurrentDirectory = dvTxtEdit.getDirFromDB(iPrime);
                }

         }
         else
		 {
		 	bReturn = false;
		 }
   }

   return bReturn;

}

private final void setbExists(boolean bVal)
{
	bDriverExists = bVal;
}

	public static ArrayList getArrlTxtDriverUpgrade()
	{
		return arrlTxtDriverUpgrade;
	}

	public static void setArrlTxtDriverUpgrade(ArrayList arrlTemp)
	{
		arrlTxtDriverUpgrade = arrlTemp;
	}

   /**
    * purpose: removes the directories of the txtmode drivers listed in the
    * given database entries.
    */

    public void purgeTxtDirectories(ArrayList arrlDrivers)
    {
        // Removes the directories the given database entries point to, using a fresh utility
        // object.
        ArrayList arrlDirs = new ArrayList();
        DeviceDrvrUtilsInputMod du = new DeviceDrvrUtilsInputMod();

        if (IMFileSystem.assertNotNull(arrlDrivers))
        {
	  RdmDebug.debug(".... setting purgeTxtDirectories");
          dvTxtEdit.setDBDevDrvTxt(arrlDrivers);
          dvTxtEdit.listTxtDrvrDescFromDB();

          arrlDirs = dvTxtEdit.getArrlDBDirs();

	  RdmDebug.debug(".purgeTxtDirectories...list of dirs "+arrlDirs.toString());

          if (IMFileSystem.assertNotNull(arrlDirs))
          {
            du.purgeDirs(arrlDirs,true);
          }
        }
    }

	public ArrayList getUpgradeDriverDirList()
	{
		return arrlUpgradableDir;
	}

    public void setArrlUpgradableDir(String sDir)
    {
		if (!arrlUpgradableDir.contains(sDir))
			arrlUpgradableDir.add(sDir);
	}


	public String getHmUpgradableDestDir(String sSrc)
	{
	  	return (String) hmUpgradableDestDir.get(sSrc);
	}

	public void setHmUpgradableDestDir(String sSrc, String sDest)
	{
		// Only the first destination recorded for a source directory is kept.
		if(!hmUpgradableDestDir.containsKey(sSrc))
			hmUpgradableDestDir.put(sSrc,sDest);
	}


	public String getHmUpgradableSourceDirFromDestDir(String sDest)
	{
	  	return (String) hmUpgradableDestDirReverse.get(sDest);
	}

	public void  setHmUpgradableDestDirReverse(String sDest, String sSrc)
	{
		if(!hmUpgradableDestDirReverse.containsKey(sDest))
			hmUpgradableDestDirReverse.put(sDest,sSrc);
	}


   public ArrayList createTextMDrvRecordInf()
   {
      return dvTxtEdit.newTextModeSection();
   }


	public String getVersionFromDB(String sDesc)
	{
		return (String)hmDescToVersion.get(sDesc);
	}

	public static void setHmDescToVersion(HashMap hm)
	{
		hmDescToVersion = hm;
	}


	public ArrayList getArrlPrimeIDToDelete()
	{
		return arrlPrimeIDToDelete;
	}

	public void resetArrlPrimeIDToDelete()
	{
		arrlPrimeIDToDelete.clear();
	}

   /**
    * Method purpose is to compare the documents that are currently in
    * the DB and the txtmode directory to those that are
    * shipped with RDM.	look through the database for the directory
    *  by setting the DB array.
    */
   public ArrayList removePreviousVersionOfRDMDrivers(ArrayList arrlDB)
   {
	// Deletes the directories, and their LCA files, of database entries matching directories
	// created on the server or, when none match, of entries out of step with the directory tree,
	// and returns their primary ids. Null when the database list is rejected.
	RdmDebug.debug("in removePreviousVersionOfRDMDrivers");
	ArrayList arrlNewList = new ArrayList();

   	if (IMFileSystem.assertNotNull(arrlDB))
   	{
	  	RdmDebug.debug(".... setting DNBDevDrvTxt");
        dvTxtEdit.setDBDevDrvTxt(arrlDB);

		ArrayList arrlLocalDesc = dvTxtEdit.listTxtDrvrDescFromDB();

		//find out what directories that were created on the server.
		ArrayList arrlShipped = dvTxtEdit.findMatchingDirs();

		if (arrlShipped == null || arrlShipped.isEmpty())
		{
	   		arrlShipped = dvTxtEdit.findOutOfSyncDBEntries();

			if (arrlShipped != null && !arrlShipped.isEmpty())
			{
				arrlNewList = removePhysicalDirAndReturnPrimId(arrlShipped, arrlLocalDesc);
			}
		}
		else
		{
	   		arrlNewList = removePhysicalDirAndReturnPrimId(arrlShipped, arrlLocalDesc);
		}
	}
	else
            return null;

    return arrlNewList;
   }

   /**
    * Removes the directories first, then collects the id and LCA file of each description whose
    * database directory is among them and removes those LCA files; an unknown description gives id
    * 0.
    */
   public ArrayList removePhysicalDirAndReturnPrimId(ArrayList arrlShipDirs, ArrayList localDesc)
   {
        DeviceDrvrUtilsInputMod dvTxtUtils = new DeviceDrvrUtilsInputMod();

        RdmDebug.debug("in removePhysicalDirAndReturnPrimId");

		dvTxtUtils.removeDirs(arrlShipDirs,true);

		//cycle through the array again and collect the ids and lca files
		//of the removed directories.
		ArrayList arrlPrimID = new ArrayList();
		String sLocalDesc = null;

		ArrayList arrlLCAFile = new ArrayList();

	    for (int i = 0; i < localDesc.size(); i++)
	    {
		   sLocalDesc = (String)localDesc.get(i);
		   Integer iPrim = new Integer(getPrimaryIDFr_Description(sLocalDesc));

		   String sDir = dvTxtEdit.getDirFromDesc(sLocalDesc);

		   if (sDir != null && arrlShipDirs.contains(sDir))
		   {
		   arrlPrimID.add(iPrim);
		   arrlLCAFile.add(dvTxtEdit.getLCAFromHmap(iPrim));
		   }
		}

		RdmDebug.debug("in removePhysicalDirAndReturnPrimId ... removing LCA files");

		dvTxtUtils.removeFiles(arrlLCAFile,"LCA",true);

		return arrlPrimID;

   }

	/**
	 * Takes PCI ids from the new file's HardwareIds.scsi.<key> section and, when any parse, stores
	 * them as the shared PCI list.
	 */
	private final boolean parseForPCIIDsFromTxtSetupOEMFile(String sKey)
	{
	    ArrayList arrlHardwareIds = null;
	    String sTest = "HardwareIds.scsi."+sKey;

		ArrayList arrlTmp = getKeyValueDesc(arrlNewFile,sTest);

		if (arrlTmp == null || arrlTmp.isEmpty())
			return false;

		arrlHardwareIds = separatePCIEntriesFromHardwareIdLine(arrlTmp);

		if (arrlHardwareIds == null || arrlHardwareIds.isEmpty())
			return false;

		ArrayList arrlObj = collectIDsFromSection(arrlHardwareIds);
		if (arrlObj == null || arrlObj.isEmpty())
			return false;

		setPCIIDArray(arrlObj);

		return true;
	}

	/**
 	 * method accepts ArrayList arrlSectionValue parameter and returns
 	 * and array of PCI entries.  The PCI entry  needs to be prefaced so
 	 * by doing this an easier searh and parssing can be done that would
 	 * reuse shared code.
 	 */
	private final ArrayList separatePCIEntriesFromHardwareIdLine(ArrayList arrlParm)
	{
		String sTmp = null;
		String sTempPCI;
		ArrayList arrlLine = new ArrayList();

		for (int i = 0; i < arrlParm.size(); i++)
		{
			 sTmp = (String) arrlParm.get(i);

			if ((sTmp.indexOf("=")) > -1)
	 		{
				sTmp = sTmp.substring(sTmp.indexOf("=")+1);
				 sTmp = sTmp.trim();
				 if ((sTmp.indexOf(",")) > 0)
				 {
					// Keeps the value before the first comma, with quotes cleaned by dvUtils, and
					// prefixes filler, so the id becomes the last field, where
					// collectIDsFromSection looks; values without a comma after their first
					// character are dropped.
					sTmp = sTmp.substring(0,sTmp.indexOf(","));
					sTempPCI = dvUtils.cleanQuotesFromDescription(sTmp);

					arrlLine.add("filler"+", "+sTempPCI);
			  	}
			  }
		}

		return arrlLine;
	}

	/**
	 * Method looks at a hashmap of primary ids and Integer os values and
	 * returns true if the desc the same os as the existing drivers.
	 * */

	private final boolean isDriverSupportingSameOS(int iOSRequested)
	{
		// The OS value stored for iPrimaryIDExist and the requested one are both expanded with
		// deConstructOSList, and any value present in both gives true.
		boolean bImSame = false;

		HashMap hm = new HashMap();

		hm = getIDToOS();

		if (hm != null)
		{
			 Integer iPrimIDToOS = (Integer) hm.get(new Integer(iPrimaryIDExist));

			ArrayList arrlOS_Compare = dvUtils.deConstructOSList(iPrimIDToOS.intValue());
	   		ArrayList arrlOSSupptByNewDriver = dvUtils.deConstructOSList(iOSRequested);

	   		if (arrlOS_Compare != null && arrlOSSupptByNewDriver != null)
   	   		{
				Integer OS;

				for (int iNum = 0; iNum < arrlOS_Compare.size(); iNum++)
				{
					OS = (Integer) arrlOS_Compare.get(iNum);

			        RdmDebug.debug("isDriverSupportingSameOS.... intOS 1 ="+OS+"\n arrlOSSupptByNewDriver NewDriverOS = "+arrlOSSupptByNewDriver);

				    if (arrlOSSupptByNewDriver.contains(OS))
					{
						return true;
					}
		  		}
			}
		 }
	     return bImSame;
	}


	/**
	 * Suffixes the duplicate description with the OS number and parses the rewritten lines from
	 * scratch, as processNewFile does, keeping the target and source directories processNewFile
	 * set. False when the rewrite yields nothing or the disks parse fails.
	 */
	private final boolean reProcessNewFile(int iOSNum)
	{
		ArrayList arrlTemp = new ArrayList();
		ArrayList arrlModified = new ArrayList();
		boolean bReturn = false;

		arrlModified = modifyTxtSetupOEMFile(iOSNum);

		if (arrlModified != null && !arrlModified.isEmpty())
		{
			resetArrays();

	    	setArrlNewFile(dvTxtEdit.filterOutDLLKeys(arrlModified));

	    	arrlTemp = dvTxtEdit.listAllSectionTitles(arrlModified,false); //bOld = false
	    	Assert.assertNotNull(arrlTemp);

			setArrlListAllSectn(arrlTemp);

			if (!parseForPreliminaryInfo(arrlModified))
			  	return false;

	  //find the alternate sections to search for possible keys
			fndAltSectionInDefault();

			bReturn = true;
	 	}
		return bReturn;
	}


	/**
	 * Returns the new file lines with sDupDesc's description suffixed by " __OS <n>" once a
	 * [defaults], [scsi] or [computer] title has been passed, e.g. abc = "Acme" with OS 2 becomes
	 * abc = "Acme __OS 2", keeping any field after the closing quote. With several scsi
	 * descriptions, that many lines from the match on are all suffixed and skipped over. Without
	 * sDupDesc the lines come back unchanged, and with no lines an empty list.
	 */
	private final ArrayList modifyTxtSetupOEMFile(int iOSNum)
	{
		ArrayList arrlTemp = new ArrayList();
		ArrayList arrlReturn = new ArrayList();

		arrlReturn = getArrlNewFile();

		if (arrlReturn != null && !arrlReturn.isEmpty())
		{
			if (sDupDesc != null)
			{
				String sDesc = cleanDescription(sDupDesc);
				StringBuffer sb = new StringBuffer();
				sb.append(sDesc).append(" __OS ").append(iOSNum);
				String sModDesc = sb.toString();
				sModDesc = putQuotesOn(sModDesc);
				boolean bSection = false;
				int iSavedTracker = 0;

				for (int iNum = 0; iNum < arrlReturn.size(); iNum++)
				{
		    		String sTemp = (String) arrlReturn.get(iNum);
		    		if (sTemp.startsWith("[") && sTemp.endsWith("]"))
					{
						if ((sTemp.compareToIgnoreCase("[defaults]") == 0) ||
			 				(sTemp.compareToIgnoreCase("[scsi]") == 0) ||
					        (sTemp.compareToIgnoreCase("[computer]") == 0))
						{
				            bSection = true;
						}
		    		}

		    		if (sTemp.indexOf(sDupDesc) > 0 && bSection)
		    		{
						if (arrlSCSIDesc.size() > 1)
						{
		      				for (int iInner = iNum ; iInner < iNum+arrlSCSIDesc.size(); iInner++)
		      				{
								String sInnerTmp = (String) arrlReturn.get(iInner);
								if (sInnerTmp.indexOf("=") > 0)
		      					{
									int iEquals = sInnerTmp.indexOf("=");
									String sMod = sInnerTmp.substring(0,iEquals+1);
									String sAddToLine = " __OS "+iOSNum;
									String sFinal = null;

									if (sInnerTmp.indexOf(",") > 0)
									{
				    					String sTemps = cleanDescription(sInnerTmp.substring(sInnerTmp.indexOf("=")+1));

				    					if (sTemps.indexOf("\"") > 0)
					    				{
											String sHold = sInnerTmp.substring(sInnerTmp.indexOf("=")+1,sInnerTmp.lastIndexOf("\""));
											String sFinalValueFix = putQuotesOn(sHold+sAddToLine);

											//keep anything that follows the quoted description
											if (sInnerTmp.lastIndexOf("\"") > 0 && sInnerTmp.lastIndexOf("\"") < sInnerTmp.lastIndexOf(",") )
											{
												String sTmpString = sInnerTmp.substring(sInnerTmp.lastIndexOf(","));
												sFinal = sMod+' '+sFinalValueFix+sTmpString;
											}
											else
												sFinal = sMod+' '+sFinalValueFix;
					    				}
										else
										{
											String sFinalValueFix = putQuotesOn(sTemps+sAddToLine);
											sFinal = sMod+' '+sFinalValueFix;
					    				}
									}
									else //line is a single name line
									{
										String sTempValue = cleanDescription(sInnerTmp.substring(sInnerTmp.indexOf("=")+1));
										String sFinalValueFix = putQuotesOn(sTempValue+sAddToLine);
										sFinal = sMod+' '+sFinalValueFix;
		       						}

									arrlTemp.add(sFinal);
									iSavedTracker = iInner;
								}
			 					else
			 					{
									arrlTemp.add(sInnerTmp);
			 					}
		    				}//END INNER

		    				if (iSavedTracker > 0 )
			 				{
			                	//skip the remaining scsi entries that were already handled
								iNum = iSavedTracker;
								bSection = false;
		      				}
		      				continue;
		   				}

		   				//////////SEARCHING ON A SINGLE DESC
			     		int iFoundEquals = sTemp.indexOf("=");

			     		if (iFoundEquals > 0)
		      			{
			     			String sHold = sTemp.substring(0,iFoundEquals+1)+' '+sModDesc;

							if (sTemp.indexOf(",") > 0)
			 			 	{
				    			if (sTemp.lastIndexOf("\"") < sTemp.lastIndexOf(","))
									sTemp = sHold+sTemp.substring(sTemp.lastIndexOf(","));
			 				}
							else
			 				 	sTemp = sHold;
		 				}
					}
			 		arrlTemp.add(sTemp);
				} //end outer for

				return arrlTemp;
			}
			return arrlReturn;
	 	}
		return arrlTemp;
	}

	//get a hashmap of all IDS and the OS values for a match.
	private final HashMap getIDToOS()
	{
		return hmPrimeIDToOSType;
	}


	public static void setPrimaryIDToOSType(HashMap hm)
	{
		hmPrimeIDToOSType = hm;
	}


	public static void setExistingDescInDB(ArrayList arrlVal)
	{
		arrlExistingDescInDB = arrlVal;
	}


	/**
	 * True when an existing database description is this description plus " __OS " and ends in a
	 * digit whose OS list, from deConstructOSList, shares a value with the request's; e.g. Acme
	 * __OS 2 expands 2. That description becomes sDupDesc, and only its final character is read as
	 * the OS value.
	 */
	private final boolean checkForMoreDriverThatHasBeenModifiedByRDM(String sTemp, int osType)
	{
		boolean bReturn = false;
		sTemp = cleanDescription(sTemp);
		StringBuffer sbb = new StringBuffer();

		sbb.append(sTemp).append(" __OS ");
		String sCompareDesc = sbb.toString();

		if (arrlExistingDescInDB != null && !arrlExistingDescInDB.isEmpty())
		{
	    	for (int iNum = 0 ; iNum < arrlExistingDescInDB.size(); iNum++)
		    {
				String sDesc = (String) arrlExistingDescInDB.get(iNum);

				if (sDesc.indexOf(sCompareDesc) == 0)
				{
					Character cFind = new Character(sDesc.charAt(sDesc.length()-1));

					if (cFind != null)
					{
					   if (Character.isDigit(sDesc.charAt(sDesc.length()-1)))
					   {
							Integer iTemp = new Integer(sDesc.substring(sDesc.length()-1));
			 				int iUsableOS = iTemp.intValue();

							ArrayList arrlDBOS_Comp = dvUtils.deConstructOSList(iUsableOS);
							ArrayList arrlOSRequest = dvUtils.deConstructOSList(osType);

							if (arrlDBOS_Comp != null && arrlOSRequest != null)
	   						{
					     		for (int iCompare = 0; iCompare < arrlDBOS_Comp.size(); iCompare++)
								{
									if (arrlOSRequest.contains(arrlDBOS_Comp.get(iCompare)))
								 	{
								 		sDupDesc = sDesc;
										bReturn = true;
										break;
									}
								}
							}
					   }
					}
				}
				if (bReturn)
					break;
			 }
	   	}

		return bReturn;
	}


	//MAIN METHOD CALLED TO GET DESCIPTION FOR GUI
	public String getPCIDesc()
	{
		// sDupDesc, set by the import checks, is the description reported to the user.
		return sDupDesc;
	}

	public static void setHmMainPciIDToPrimaryID(HashMap hmTemp)
	{
		hmMainPCIidToPrimaryID = hmTemp;
	}

	public static void setHmSecondaryPCIidToPrimaryID(HashMap hmTemp)
	{
		hmSecondaryPCIidToPrimaryID = hmTemp;
	}


	public static void setPCICollections(ArrayList arrlVal)
	{
		arrlPCICollection = arrlVal;
	}



	/**
	 * Searches the database's PCI ids for each new id and stops at the first hit: null for none,
	 * "Found" when the id has no main owner, or else the main owner's description, in which case
	 * that and the secondary owners' descriptions fill arrlDupPCIDesc. Null PCI lists give null.
	 */
	private final String findDuplicatePCIidInDataBase(ArrayList arrlPCISubIDs)
	{

		String sList = null;
		ArrayList arrlDescToReport = new ArrayList();

		boolean bFound = false;

		if (arrlPCISubIDs == null || arrlPCICollection == null)//empty database
		{
			return sList;
		}
		else
		{
			ArrayList arrlNew = new ArrayList();

			arrlNew = dvTxtEdit.convertInToRealArray(arrlPCICollection);

			for (int iNumber = 0 ; iNumber < arrlPCISubIDs.size(); iNumber++)
			{
				String sTemp = (String) arrlPCISubIDs.get(iNumber);

			   	RdmDebug.debug("::::::::::New PCI id = "+sTemp);

				bFound = dvUtils.findOccurranceInAnArray(sTemp, arrlNew);

				if(bFound)
				{
					Integer iID = (Integer) hmMainPCIidToPrimaryID.get(sTemp);

					sList = "Found";

					//WE MATCHED THE MAIN PCI ID
					if (iID != null)
					{
						//add the description to the list
						sList = getDescFromPrimID(iID);

						arrlDescToReport.add(sList);

					   	ArrayList arrlSecond = (ArrayList) hmSecondaryPCIidToPrimaryID.get(sTemp);

					   	if (arrlSecond != null)
					   	{
							for (int iNum = 0 ; iNum < arrlSecond.size(); iNum++)
						  	{
								DBGetTxtModeLCAParms tmlParms = (DBGetTxtModeLCAParms)(arrlSecond.get(iNum));

							  	Integer  intID = new Integer(tmlParms.getid());

							  	String sSecondDesc = getDescFromPrimID(intID);


							  	if (sSecondDesc != null)
							  	{
									arrlDescToReport.add(sSecondDesc);
								}
							}
						 }

					   	arrlDupPCIDesc.clear();
					   	arrlDupPCIDesc.addAll(arrlDescToReport);
					}
					break;
				}
			}//end for
		}

		return sList;
    }




	/**
	 * Defaults mode: true when some base value starts with a new line's value, ignoring case, e.g.
	 * new scsi = abc against base scsi = abcd. Scsi mode: true when some base line starts with a
	 * new line's key, and that key as written becomes sDuplicateSectionName; a later clashing key
	 * replaces it, so the last one is kept.
	 */
	private final boolean checkforDuplicateSectionTitle(ArrayList arrlTest,ArrayList arrlTestNew, boolean bScsi)
	{
		boolean bReturn = false;

   	   if(arrlTest == null || arrlTestNew == null)
		{
			return bReturn;
		}
		else
		{
			for (int iNum = 0 ; iNum < arrlTestNew.size(); iNum++)
			{
				String sNew = (String) arrlTestNew.get(iNum);

				if (!bScsi)
				{
					sNew = sNew.substring(sNew.indexOf("=")+1).toLowerCase().trim();

					for (int iInner = 0 ; iInner < arrlTest.size(); iInner++)
			  		{
			    		String sTemp = (String) arrlTest.get(iInner);

			    		if (sTemp.indexOf("=") > 1)
			    		{
				 			sTemp = sTemp.substring(sTemp.indexOf("=")+1).toLowerCase().trim();

					 		if (sTemp.startsWith(sNew.toLowerCase()))
					 		{
					     		bReturn = true;
								break;
					 		}
				  		}
					}
			  	}
			  	else
			  	{
					sNew = sNew.substring(0,sNew.indexOf("=")).trim();

					for (int iInnerSCSI = 0 ; iInnerSCSI < arrlTest.size(); iInnerSCSI++)
			 		{
						String sTemOne = (String) arrlTest.get(iInnerSCSI);

						sTemOne = sTemOne.toLowerCase().trim();

			    		if (sTemOne.startsWith(sNew.toLowerCase()))
			    		{
				 			bReturn = true;
							sDuplicateSectionName = sNew;
							break;
				    	}
					}
				}
			}


		}

		return bReturn;
	}

	/**
	 * For database descriptions missing from the shipped list, rereads each driver's version from
	 * its inf, collects an update statement for each version found and rewrites its drvinfo file
	 * with textmode defaults. Null when the database list is rejected.
	 */
	public ArrayList extractDriverInfoFromDataBaseEntries(ArrayList arrlShipped, ArrayList arrlDB)
	{
		RdmDebug.debug("&&&&&&&&&&&&&&&in extractDriverInfoFromDataBaseEntries");

		ArrayList arrlNewList = new ArrayList();

	    if (IMFileSystem.assertNotNull(arrlDB))
    	{
	  		RdmDebug.debug(".... setting DNBDevDrvTxt");

        	dvTxtEdit.setDBDevDrvTxt(arrlDB);

			ArrayList arrlLocalDesc = dvTxtEdit.listTxtDrvrDescFromDB();

		//compare the arrlLocalDesc with the arrlShipped
			RdmDebug.debug("compare the arrlLocalDesc with the arrlShipped");
	    	for (int i = 0; i < arrlLocalDesc.size(); i++)
		    {
			   String sLocalDesc = (String)arrlLocalDesc.get(i);
			   if (!arrlShipped.contains(sLocalDesc))
			   	arrlNewList.add(sLocalDesc);
			}

		//find out what directory these new drivers are in...
			ArrayList arrlExtractedVersion = new ArrayList();
			RdmDebug.debug("find out what directory these new drivers are in...");

			if (arrlNewList == null || arrlNewList.isEmpty())
					RdmDebug.debug("arrlNewList is null or empty.");
			else
			{
				for (int i = 0; i < arrlNewList.size(); i++)
			   	{
					String sDesc = (String)arrlNewList.get(i);
				   	Integer iPrim = new Integer(getPrimaryIDFr_Description(sDesc));


					String sDir = dvTxtEdit.getDirFromDesc(sDesc);

					if (sDir != null)
				   	{ //update the version number from the driver's inf file and create a new drvinfo file
				   		RdmDebug.debug("calling getNewVersionFromInfFile()"+sDir);
				   		String sUpdateVal = getNewVersionFromInfFile(sDir);
				   		if (sUpdateVal != null)
				   		{
					   		String sSQL = bldUpdateVersionSQL(iPrim,sUpdateVal);
				   	   		if (sSQL != null && sSQL.length() > 0)
				   	   			arrlExtractedVersion.add(sSQL);
					   	}
						DrvInfo_Ini_Data temp = new  DrvInfo_Ini_Data();
						temp = collectDrvInfo(false);
					  dvUtils.makeDrvInfo_iniFile(sDir,temp,false);
					}
		     	}


			}
		 return arrlExtractedVersion;
		}
		else
			return null;
	}

	/**
	 * Fills %1 with the version and %2 with the id in the UPDATE_VERSION_ID template.
	 */
	private final String bldUpdateVersionSQL(Integer iPrime, String sVersion)
	{
		String sSQL = InputModConstants.UPDATE_VERSION_ID;

		Long longID = new Long(iPrime.intValue());

		sSQL = RdmUtil.sqlSubstituteSubstring(sSQL,"%1",sVersion);
		sSQL = RdmUtil.sqlSubstituteSubstring(sSQL,"%2",longID.toString());

	  	RdmDebug.debug("&&&&&&&&&&&&&&&&in bldUpdateVersionSQL "+sSQL);
	  	return sSQL;
	}


	/**
	 * Parses the stored txtsetup.oem of sDir and builds its database data only to read the inf
	 * version, clearing the database objects before and after; null when the file is missing or
	 * parsing fails. The static parse state is overwritten along the way.
	 */
	private final String getNewVersionFromInfFile(String sDir)
	{
		String sTxtmode = null;
		String sSrcPth = null;
		String sVersion = null;
		boolean bResult = false;

	    String sTxtPath = dvUtils.mkTxtPath();
        sTxtPath = dvUtils.appendBackSlash(sTxtPath);

		sTxtmode = sTxtPath.concat(sDir);

		sTxtmode = dvUtils.appendBackSlash(sTxtmode);

		sSrcPth = sTxtmode+"txtsetup.oem";

	   if (IMFileSystem.isFile(sSrcPth))
       {
	     bResult = processNewFile(sSrcPth,sDir);
       }
       else
           return null;


       if (bResult)
       {
	    clearDBTxtModeObjects(); //clear
	    bResult = buildSQLAndLCAFileData(sDir);
	    if(bResult)
	    {
	        sVersion = getVersion();
                clearDBTxtModeObjects(); //keep memory clean
            }
      }
 	return sVersion;
	}


   /**
    * PnP gets install mode PnP; otherwise the mode is Textmode with path txtsetup.oem; both
    * support ALL.
    */
   private final DrvInfo_Ini_Data collectDrvInfo(boolean bPnP)
   {
      DrvInfo_Ini_Data drvInfoData = new DrvInfo_Ini_Data();
      String sVal2 = "ALL";

      if (bPnP)
      {
         drvInfoData.setSInstallMode("PnP");
         drvInfoData.setSSupportSystems(sVal2);
      }
      else
      {
         drvInfoData.setSInstallMode("Textmode");

	      RdmDebug.debug("!!in DrvInfo_Ini.... Textmode sMachineType "+sVal2);

         drvInfoData.setSSupportSystems(sVal2);
         drvInfoData.setSPath("txtsetup.oem");
      }

      return drvInfoData;
   }

  /*-------------------------------------------------------------------------*
	|  method createXPTextmodeFile writes a txtsetup.xp file into the driver
	|  directory of each new txtmode database object, unless one exists.
	*-------------------------------------------------------------------------*/

	private final boolean createXPTextmodeFile(int iOsNum)
	{
		ArrayList arrlTemp;
		TxtModeDBParms txtModeDBParms;
		TxtModeLCAParms lcaparms;
		TxtModeLCAParms iTemExists;
	    int size =0;

		// Groups the objects by the same size rule as createLCAFile; each driver directory comes
		// from the object's driver file path under the txtmode directory.
		if (arrlSCSIDesc.isEmpty())
		{
			if (bSCSI)
				return false;
			else
			size = iComputerDesc;
		}
		else{
			size = arrlSCSIDesc.size();
		}

	  arrlTemp = getDBTxtModeObjects();
	  Assert.assertNotNull(arrlTemp);

      txtModeDBParms = null;

	  Iterator itTxtData = arrlTemp.iterator();

	  if (size == 0)
		return false;

      while (itTxtData.hasNext())
      {
		 for ( int i = 0 ; i < size; i++)
		 {

			txtModeDBParms = ((TxtModeDBParms)itTxtData.next());
   			lcaparms = new TxtModeLCAParms();
       		iTemExists = txtModeDBParms.getTxtLCAParms();
	    	//BUILD THE XP ENTRY
	     	String sDirectory = iTemExists.getDriverFilePath();
            String sFile = dvUtils.mkTxtPath()+sDirectory;

			sFile =dvUtils.appendBackSlash(sFile);
            sFile = sFile +"txtsetup.xp";

			// check to see if one exists
			if (!IMFileSystem.isFile(sFile))
			{
				ArrayList arrl_File = iTemExists.getArrlTxtsetupFileData();
	    		if (!IMFileSystem.writeArrayToTxtFile(sFile, arrl_File))
				{
		    		RdmDebug.debug("Failed to create textsetup.oem file for XP: "+sFile);
		    		return false;
				}
			}
		 }//end for
	  }//end while

	  return true;

   }

  /**
   * Resets instance fields only; the renaming counter stays 0 until setInit or resetArrays seeds
   * it.
   */
  private  void initFields()
  {
    bComputerHal = false;
    bTestREMOTECONSOLE = false;
	arrlUpgradableDir = new ArrayList();
    hmUpgradableDestDir = new HashMap();//SourceDir as the key and DestDir as the value
    hmUpgradableDestDirReverse = new HashMap();//DestDir as the key and Source Dir as the value
    arrlPrimeIDToDelete = new ArrayList();
    sCurrentDirectory = null;
    bDriverExists = false;
    iComputerDesc = 0;
    iPrimaryIDExist = 0;

	bNeedToModifySection = false;
	iNumberToUseForSectionModification = 0;
	arrlModifedTextModeFile = new ArrayList();
	hmModifiedNewLines = new HashMap();

	arrlDupPCIDesc = new ArrayList();
  }

	/**
	 * Construction does not reset the static state, which carries over from earlier instances.
	 */
	public DeviceDrvTxtmodeInputMod()
   {
      initFields();
   }
}

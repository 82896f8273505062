/*
 * Loads a driver setup file (txtsetup.oem) into the shared arrays of DeviceDrvTxtmodeInputMod,
 * reshapes its dll, driver and [Disks] lines, and queues database-parameter objects for the driver
 * descriptions found in it. It also reads and rebuilds the drvRecord.inf list of text-mode
 * directories, and composes, runs and deletes rows of the TextModeDriver and TextModePciId tables.
 * Most state lives in static fields, so every instance sees the same maps, record lines and helper
 * objects, and a setInit call must supply the helpers before any file or database work. A typical
 * path is make_NewBaseTxtFile or make_TextsetupOEM, which call modifyNewBaseFile; that reads and
 * sections the file through processBaseFile and, when asked, stages rows through initFirstDBRow.
 * Lookups by ID or OS scan the row list getDB_ONTxtModeDriver stores, and listTxtDrvrDescFromDB
 * must run before findMatchingDirs or findOutOfSyncDBEntries, whose directory and tag-file data it
 * fills.
 */
package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.wni.DBGetTxtModeLCAParms;
import com.ibm.rdm.template.wni.PanelDrivers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DeviceDrvTxtmodeEditInputMod {

	/**
	 * Static helpers shared by all instances; parseInfFile and dvUtils are called by the
	 * record-file, path and parsing methods below, so one of the setInit overloads or the setters
	 * must run first, otherwise those calls fail on null.
	 */
	static IMFileSystem imFileSystem = null;
    static ParseKeyValuePairFile parseInfFile = null;
	static DeviceDrvrUtilsInputMod dvUtils = null;
	
    /**
     * hmDescPath, hmDescOS and hmDescFile are keyed by driver description and filled from database
     * rows in listTxtDrvrDescFromDB; a description repeated in the table keeps the values of its
     * last row.
     */
    private static HashMap hmDescPath = new HashMap();
    private static HashMap hmDescOS = new HashMap();
    private static HashMap hmDescFile = new HashMap();
    private static HashMap hmDescID = new HashMap();
    
	/**
	 * Section title to line index, either for the base file (hmSectBase) or for another parsed
	 * file (hmSectList), chosen by the bBaseCopy flag of listAllSectionTitles; entries are only
	 * added or overwritten here.
	 */
	private static HashMap hmSectBase = new HashMap();
	private static HashMap hmDescDx = new HashMap();
	
	private static HashMap hmSectList = new HashMap();
	/**
	 * Description to section text; checkDescHashMapForDup and getNewTxtDrvrInfo read it.
	 */
	private static HashMap hmNewDescFile = new HashMap();
	/**
	 * Known section labels; parseForPreliminaryInfo walks them in order, and each label's position
	 * (0, 1, 2) decides its handling in workOnBaseArrayList.
	 */
	private static String[] sSectionConst = InputModConstants.DRVR_TEXTMODE_KNOWN_SECTION;
	/**
	 * Set by setSrcPathToDelete and setSLCAPathForRemoval; deleteDrvDirAndLCAFile and
	 * deleteLCAFile read them, so the setters must be called first.
	 */
	private static String sSrcPathForRemoval = null;
	private static String sLCAPathForRemoval = null;

	private static ArrayList arrlBasePathsList = new ArrayList();
	/**
	 * Filled by txtMReadDrvRecordInf: hmRecPath2Key maps a leading directory to its whole
	 * drvRecord.inf line and hmRecPath2OS maps a path field to its OS number; arrlRecInf holds the
	 * record file's lines as last read or rebuilt.
	 */
	private static HashMap hmRecPath2Key = new HashMap();
	private static HashMap hmRecPath2OS = new HashMap();
	private static ArrayList arrlRecInf = new ArrayList();
	/**
	 * The [TEXTMODE] entry lines and the PNP entries; grpDrvRecordInf joins the two into a new
	 * record image.
	 */
	private static ArrayList arrlEntireTxtBasePaths = new ArrayList();
	private static ArrayList arrlEntirePNPList = new ArrayList();

    /**
     * Rows of TextModeDriver as returned by getDB_ONTxtModeDriver; the TextModeDriver lookups
     * below scan this list rather than query again, so they are only as fresh as the last query.
     */
    private static ArrayList arrlDBDevDrvTxt = new ArrayList();
	private static ArrayList arrlNewTxtDesc = new ArrayList();	
	/**
	 * Extra directory names added by addEntryToJarBuildArray; bldTxtModeList appends them to the
	 * directories found for the OS.
	 */
	private static ArrayList arrlJarPath = new ArrayList();

	/**
	 * Path field of the last [Disks] line processed by modifyNewBaseFile.
	 */
	private static String sTagDir = null;
	/**
	 * Path fields of [TEXTMODE] lines; txtMReadDrvRecordInf only appends to it, so entries from
	 * earlier calls remain.
	 */
	private static ArrayList arrlTxtSetupFrRecInf = new ArrayList();
    /**
     * Key of the last insert statement composed with setTxtModeTableKey, read back through
     * getTxtModeTableKey.
     */
    private static long lNextTextModeKey = 0L;

    /**
     * All TextModePciId rows; mapPCIids indexes into it by position.
     */
    private static ArrayList arrlPCITable = new ArrayList();
    /**
     * Per-instance data filled by listTxtDrvrDescFromDB; this_ creates them empty, and each call
     * adds to them rather than clearing them.
     */
    private HashMap hmDBDirToTagFile;
    private ArrayList arrlDBDirs;
    private ArrayList arrlPrimeIDs;
    private HashMap hmPrmIDToDir;
    private HashMap hmPrmIDToLCAFile;
    /**
     * Runs queries and updates; null until setInit or deleteEntryFrTxtDrvrDB(int, TemplateManager)
     * sets it.
     */
    protected TemplateManager templateManager;

    //===========================================================
    //setters
    //===========================================================
    
    public void setInit(TemplateManager templateManager, PanelDrivers panelDrvr)
    {
        // Replaces the static helpers for every instance, then hands the panel driver to the new
        // utilities object; the template manager must be non-null, which the assertion checks.
        imFileSystem = new IMFileSystem();
        parseInfFile = new ParseKeyValuePairFile();
        dvUtils = new DeviceDrvrUtilsInputMod();
    		dvUtils.setPanelDrvr(panelDrvr);
    		
		Assert.assertNotNull(templateManager);
		this.templateManager = templateManager;
    }

    /**
     * Injects already-built helpers instead of creating them; unlike the other overload it leaves
     * templateManager untouched, so database methods still need one set elsewhere.
     */
    public void setInit(IMFileSystem fileSys, ParseKeyValuePairFile parseInfFile, 
                        DeviceDrvrUtilsInputMod dvUtils) {
        this.setIMFileSystem(fileSys);
		this.setParseKeyValuePairFile(parseInfFile);
		this.setDeviceDrvrUtils(dvUtils);
    }

    /**
     * These instance setters write static fields, so each change is seen by every instance.
     */
    public void setIMFileSystem(IMFileSystem fileSys) {
        DeviceDrvTxtmodeEditInputMod.imFileSystem = fileSys;
    }

    public void setParseKeyValuePairFile(ParseKeyValuePairFile parseInfFile) {
        DeviceDrvTxtmodeEditInputMod.parseInfFile = parseInfFile;
    }

    public void setDeviceDrvrUtils(DeviceDrvrUtilsInputMod dvUtils) {
        DeviceDrvTxtmodeEditInputMod.dvUtils = dvUtils;
    }

    // READ TXTSETUP.OEM FROM DIRECTORY INTO ARRAY AS MASTER COPY
    public boolean processBaseFile(String baseTxtFileInPath) {

		int TXTSETUPOEM_FOUND = 0;
		// Returns true only if the file, or on a system using '/' as separator the name
		// TXTSETUP.OEM in the same directory, reads as non-empty and processBaseFile() then
		// succeeds.
		if (this.isBaseTxtSetupRead(baseTxtFileInPath)) {
			return this.processBaseFile();
		} else if (java.io.File.separatorChar == '/') {
					// retry with the upper case file name
					String sDirName = dvUtils.fndPath(baseTxtFileInPath);
					RdmDebug.debug("process file failed, trying different file name "+sDirName);
					// The separator appendBackSlash adds keeps the directory and the retried file
					// name apart.
					sDirName = dvUtils.appendBackSlash(sDirName);
					if (this.isBaseTxtSetupRead(sDirName + "TXTSETUP.OEM")) 
						return this.processBaseFile();
		     }
		
		return false; // the setup file could not be read
	}

    /**
     * Works on the array isBaseTxtSetupRead stored, so it must follow a successful read; it
     * records every bracketed title with its line in hmSectBase, publishes the title list, then
     * pulls the known sections out of the same lines.
     */
    public boolean processBaseFile() {
        boolean bStat = false;
        ArrayList arrlBaseTxt = new ArrayList();
        ArrayList arrlAllSectB = new ArrayList();

        arrlBaseTxt = DeviceDrvTxtmodeInputMod.getBaseTxtFileArray();
        Assert.assertNotNull(arrlBaseTxt);

        arrlAllSectB = this.listAllSectionTitles(arrlBaseTxt, true);
        Assert.assertNotNull(arrlAllSectB);

        // SET BASE SECTIONS ARRAY ...
        DeviceDrvTxtmodeInputMod.setArrayListAllSectB(arrlAllSectB);
        bStat = this.parseForPreliminaryInfo(arrlBaseTxt);
        // The branches only log a failure; bStat keeps the value parseForPreliminaryInfo returned.
        if (bStat) {
            bStat = true;
        } else {
            RdmDebug.debug("Failed to gather information from BaseTxtSetup.oem file!");
            bStat = false;
        }

        return bStat;
    }



    /**
     * The lines become the master copy only when the read gives a non-empty list; a missing or
     * empty file leaves the previous master array in place and returns false.
     */
    public boolean isBaseTxtSetupRead(String baseTxtFileInPath) { // returns true if
                                                 // Base TxtSetup.oem was READ into ArrayList
        ArrayList arrlTxtBase = new ArrayList();
        boolean bStatus = false;

        // read in the new txtsetup.oem
        arrlTxtBase = IMFileSystem.readFile(baseTxtFileInPath);

        if (arrlTxtBase != null && !arrlTxtBase.isEmpty()) {
            bStatus = true;
            // SET MASTER TXTSETUP FILE
            DeviceDrvTxtmodeInputMod.setBaseTxtFileArray(arrlTxtBase);
        }

        return bStatus;
    }

    /**
     * A line counts as a title when, after trimming, it starts with '[' and ends with ']'; the map
     * key is the trimmed title and the value its index in the list, e.g. '  [Disks] ' at index 4
     * stores '[Disks]' -> 4. A repeated title appears twice in the returned list while the map
     * keeps its last index.
     */
    protected ArrayList listAllSectionTitles(ArrayList baseTxtSetUpFile, boolean bBaseCopy) {
        ArrayList arrlSectionTitles = new ArrayList();
        HashMap hmNewList = new HashMap();

        if (baseTxtSetUpFile.isEmpty())
            return arrlSectionTitles;

        for (int i = 0; i < baseTxtSetUpFile.size(); i++) {
            String sSect = (String) baseTxtSetUpFile.get(i);
            sSect = sSect.trim();
            if (!(sSect.startsWith("[")))
                continue; 
            if (!(sSect.endsWith("]")))
                continue;

            // MUST HAVE A REAL SECTION LABEL HERE!!

            hmNewList.put(sSect, new Integer(i));
            arrlSectionTitles.add(sSect);
        }

        // Entries are merged into the chosen map, so titles from an earlier file stay and can
        // still resolve to their old line numbers.
        setHashMap(hmNewList, bBaseCopy);
        return arrlSectionTitles;
    }

    /**
     * Unboxes the stored index, so a title not in hmSectList throws NullPointerException; the
     * title must match the trimmed text exactly, case included.
     */
    public int getLineNum(String sSection) {
        return ((Integer) hmSectList.get(sSection)).intValue();
    }

    public HashMap getHMSectList() {
        return hmSectList;
    }

    /**
     * Same lookup against the base-file map; getFilesWithDescKey relies on it for titles taken
     * from the base section list.
     */
    public static int getLineNumBase(String sSection) {
        return ((Integer) hmSectBase.get(sSection)).intValue();
    }

    /**
     * Appends to and returns baseSects itself, not a copy: each label of arrlNS missing from it
     * (exact match) is added, so [A, B] and [B, C] give [A, B, C] and the caller's list is now
     * three long. If either list is empty a new empty list comes back and baseSects is left alone.
     */
    public static ArrayList MergeAllSectsInBsNnew(ArrayList baseSects, ArrayList arrlNS) {
        ArrayList arrlNewList = new ArrayList();
        Object objNS = null;
        if (baseSects.isEmpty() || arrlNS.isEmpty())
            return arrlNewList;
        arrlNewList = baseSects;
        for (int i = 0; i < arrlNS.size(); i++) {
            objNS = arrlNS.get(i);
            String sLbl = (String) objNS;
            if (!baseSects.contains(sLbl))
                arrlNewList.add(sLbl);
        }

        return arrlNewList;
    }

    /**
     * Returns the labels of newList not found in overAll once addBracketsBack has swapped each
     * overAll value for its stored spelling; overAll values with no stored match are dropped
     * first, so labels equal to them count as remaining. Either list empty gives an empty result.
     */
    public ArrayList findRemainingSect(ArrayList overAll, ArrayList newList) {
        ArrayList arrlOverAll = new ArrayList();
        ArrayList arrlRes = new ArrayList();
        Object objNS = null;

        if (overAll.isEmpty() || newList.isEmpty())
            return arrlOverAll;

        arrlOverAll = addBracketsBack(overAll);

        for (int i = 0; i < newList.size(); i++) {
            objNS = newList.get(i);
            String sLbl = (String) objNS;
            if (!arrlOverAll.contains(sLbl))
                arrlRes.add(sLbl);
        }

        return arrlRes;

    }

    /**
     * Exact, case-sensitive membership test; an empty list gives false without searching.
     */
    public boolean isEntryInArray(ArrayList arrlTarget, String sVal) {
        ArrayList arrlManList = new ArrayList();

        if (arrlTarget.isEmpty()) {
            return false;
        }

        if (arrlTarget.contains(sVal)) {
            return true;
        }

        return false;
    }

    /**
     * For each value, finds the first entry of the getArrayListOfSectn list equal to it ignoring
     * case and keeps that entry's spelling; order follows arrlValues and values with no match are
     * left out, so the result can be shorter than the input.
     */
    public static ArrayList addBracketsBack(ArrayList arrlValues) {
        ArrayList arrlListofAllSectn = new ArrayList();
        ArrayList arrlBackList = new ArrayList();

        arrlListofAllSectn = DeviceDrvTxtmodeInputMod.getArrayListOfSectn();
        for (int i = 0; i < arrlValues.size(); i++) {
            String sTmp = (String) arrlValues.get(i);
            for (int j = 0; j < arrlListofAllSectn.size(); j++) {
                String sCopy = (String) arrlListofAllSectn.get(j);
                if (sTmp.compareToIgnoreCase(sCopy) == 0) {
                    arrlBackList.add(sCopy);
                    break;
                }
            }
        }

        return arrlBackList;
    }


    // GATHER SCSI,OEMBUSTYPE ETC DISKS SETTINGS
    public boolean parseForPreliminaryInfo(ArrayList baseTxtStpUp) {
        ArrayList arrlKeyValueData = new ArrayList();

        // Each known label is looked up in the base lines and handed over with its position, which
        // selects the handling in workOnBaseArrayList; the loop stops at the first false.
        for (int i = 0; i < sSectionConst.length; i++) {
            arrlKeyValueData = DeviceDrvTxtmodeInputMod.getKeyValueDesc(baseTxtStpUp, sSectionConst[i]);

            if (!this.workOnBaseArrayList(i, sSectionConst[i], arrlKeyValueData)) {
                RdmDebug.debug("Error occurred ... Import failed!");
                return false;
            }

        } // EOF parsing for known sections
        return true;
    }

    /**
     * Index 0 stores the [Disks] lines and sets the next item index from their count, index 1
     * stores the defaults, index 2 stores the SCSI lines after removeExtraStrings; any further
     * label is read but not stored. Returns true in every case.
     */
    private final boolean workOnBaseArrayList(int iIndex, String sSectLbl, ArrayList data) {
        ArrayList arrlParsed = new ArrayList();
        switch (iIndex) {
            case 0: // [Disks]
                DeviceDrvTxtmodeInputMod.setDiskSectBase(data); //*could be empty array
                parseSection_Disks(data);
                break;
            case 1: // [Defaults]
                DeviceDrvTxtmodeInputMod.setArrlDefaultSectBase(data); //*could be empty array
                break;

            case 2: // [ScsiLoad.Inf..]
                arrlParsed = new ArrayList();
                // get rid of dup items within the list
                arrlParsed = DeviceDrvTxtmodeInputMod.removeExtraStrings(data);			
                DeviceDrvTxtmodeInputMod.setArrlScsiSectBase(arrlParsed); //*could be empty array
                break;

            default:
                break;
        } // EOF switch
        
        return true;
    }
    
    // records the next available [Disks] item index
    private static final void parseSection_Disks(ArrayList arrlIN) {
        // An empty [Disks] list leaves the next index as it was; otherwise it becomes the line
        // count, so three disk lines give 3.
        if (arrlIN.isEmpty())
            return;

        int iSize = arrlIN.size();

        DeviceDrvTxtmodeInputMod.setNextIndex(iSize); // next available section item count

        return;
    }

    /**
     * Returns sDesc with ' (a)' appended, e.g. 'Adapter' -> 'Adapter (a)', when hmNewDescFile
     * already maps sDesc to sFull ignoring case; a different stored value or an unknown
     * description gives null.
     */
    private final String checkDescHashMapForDup(String sDesc, String sFull) {
        String sRet = null;
        String sSection = null;

        if (hmNewDescFile.containsKey(sDesc)) {
            sSection = (String) hmNewDescFile.get(sDesc);
            if (sSection.compareToIgnoreCase(sFull) == 0)
                sRet = sDesc + " (a)";
            else
                sRet = null;
        }
        return sRet;
    }

    /**
     * Needs setSrcPathToDelete and setSLCAPathForRemoval first. The LCA file and its property
     * entry are touched only when the directory delete succeeds, the property update getting the
     * file part of the LCA path with its delete flag set; the return value is true whether or not
     * anything was deleted.
     */
    public boolean deleteDrvDirAndLCAFile() {
        boolean bStat = false;
        String sDir = null;

        sDir = getSrcPathToDelete();
        bStat = true;
        // delete the directory and all it's contents
        if (dvUtils.delDir(sDir)) {

            // delete the lca file 
            this.deleteLCAFile();
            String sLCAFile = getSLCAPathForRemoval();
            String pathLess = dvUtils.fndFile(sLCAFile);

            // delete from prop file
            DeviceDrvTxtmodeInputMod dvdb = new DeviceDrvTxtmodeInputMod();
            dvdb.updateHalPropertyFile(null,null,pathLess,0,true); // bDelete=bit on

        }

        return bStat;
    }

    /**
     * A missing LCA file counts as success; otherwise the result of the delete is returned.
     */
    public boolean deleteLCAFile() {
        boolean bStat = false;

        if (IMFileSystem.isFile(getSLCAPathForRemoval())) {
            bStat = IMFileSystem.deleteFile(getSLCAPathForRemoval());
        } else {
            bStat = true;
        }

        return bStat;
    }

    /**
     * Moves an existing file to txtsetup.bkp at the path fndPath returns, deleting an earlier
     * backup first so the rename has a free target; a missing source does nothing.
     */
    public void renameTxtSetupFile(String sDir) {
        if (IMFileSystem.isFile(sDir)) {
            String sSrcDir = dvUtils.fndPath(sDir);
            sSrcDir = sSrcDir + "txtsetup.bkp";
            if (IMFileSystem.isFile(sSrcDir)) {
                IMFileSystem.deleteFile(sSrcDir);
            }
            IMFileSystem.renameFileTo(sDir, sSrcDir);
        }
    }

    /**
     * Uses the OS number listTxtDrvrDescFromDB stored for the description: 1, 2 and 4 count as one
     * OS and any other value, such as 3 or 0, as more than one. An unknown description throws
     * NullPointerException on unboxing.
     */
    public boolean isMoreThanOneOS(String sDesc) {
        int iOS = 0;

        iOS = this.getOSNumfromDB(sDesc);
        if (iOS != 1
            && iOS != 2
            && iOS != 4) {
            return true;
        }
        return false;
    }

    /**
     * The path is looked up in hmRecPath2Key, which txtMReadDrvRecordInf keys by leading
     * directory, to get the full record line; that line is removed once, comparing ignoring case,
     * but only if an exact-case copy is present. The edited list is stored back as the record
     * image, and true means a line was removed.
     */
    public static boolean removeEntryFromRecordInf(String sSrcPathForRemoval) {
        boolean bStat = false;
        String sKey = null;
        ArrayList arrl = new ArrayList();

        sKey = (String) hmRecPath2Key.get(sSrcPathForRemoval);
        bStat = false;
        arrl = getDrvRecordInf();
        Assert.assertNotNull(arrl);

        if (arrl.contains(sKey)) {
            for (int i = 0; i < arrl.size(); i++) {
                String sLine = (String) arrl.get(i);
                if (sLine.compareToIgnoreCase(sKey) == 0) {
                    arrl.remove(i);
                    bStat = true;
                    break;
                }
            }
        }
		
        setDrvRecordInf(arrl);
        return bStat;
    }

    // DELETE EXISTING ENTRY
    public void update_DelToBasePathArray(String sDesc) {
    }

    // jar name for the OS type: 1 = w2k, 2 = xp, 4 = .net
    public String fndTxtJarName(int iOSType) {
        String sJar = null;
        switch (iOSType) {
            case 1 :
                sJar = "w2ktxtm.zip";
                break;
            case 2 :
                sJar = "xptxtm.zip";
                break;
            case 4 :
                sJar = "dnettxtm.zip";
                break;
            // Any other value, including combined ones such as 3, gives null.
            default:
                break;
        }
		
        return sJar;
    }

    /**
     * Builds the source root plus the driver and text-mode folder constants, takes the distinct
     * directories the database lists for the OS, and runs the jar list builder on root plus each
     * directory, concatenating the results. Directories from addEntryToJarBuildArray are appended
     * only when the database gave at least one.
     */
    public ArrayList bldTxtModeList(int iOSType, String fileLoc) {
        ArrayList arrlBuiltList = new ArrayList();
        ArrayList arrlAllPaths = new ArrayList();
        ArrayList arrlNewBlukList = new ArrayList();
        String sDPath = null, sNewSrcDir = null;
        
        RdmDebug.debug("In bldTxtModeList iOSType = "+iOSType);
        String sJarDir = dvUtils.getSrcRoot();
        sJarDir = sJarDir + InputModConstants.DRVR_LOCAL_W32DRIVERS;
        sJarDir = sJarDir + InputModConstants.DRVR_LOCAL_TXTMODE;
        sJarDir = dvUtils.appendBackSlash(sJarDir);
        arrlAllPaths = this.listDirByOSType_FrDB(iOSType);
        
        // also build the previously added paths
        if (arrlAllPaths != null && !arrlAllPaths.isEmpty())
        	arrlAllPaths.addAll(arrlJarPath);

        // listDirByOSType_FrDB returns null when bitWisePermutations yields nothing, and this
        // assertion rejects that.
        Assert.assertNotNull(arrlAllPaths);
        if (!arrlAllPaths.isEmpty()) {

            arrlNewBlukList = new ArrayList();
            for (int i = 0; i < arrlAllPaths.size(); i++) {
                sDPath = (String) arrlAllPaths.get(i);
                sNewSrcDir = sJarDir.concat(sDPath);
                arrlNewBlukList = InputModuleJarBuilder.gobuildList(sNewSrcDir);
                arrlBuiltList.addAll(arrlNewBlukList);
            }

            return arrlBuiltList;
        }
        RdmDebug.debug("No jar path to build with.");

        return arrlBuiltList;
    }

    /**
     * False for a null path; otherwise exactly the verdict of verifyTxtSetupDotOEM.
     */
    public static boolean fndTxtSetupBase_Init(String sPath) {
		boolean bRet = false;
		if (sPath == null)
			return bRet;
		
		bRet = DeviceDrvTxtmodeInputMod.verifyTxtSetupDotOEM(sPath);
		if (!bRet)
			return bRet;

		return true;
	}

    // NEW TXT DRIVER...
    public ArrayList make_NewBaseTxtFile(ArrayList arrlPath, int iOSType) {
		boolean bStat = false;
		ArrayList arrlRet = new ArrayList();
		String sSrcDir = null, sDestDir = null;
		String sTmpPath = null;
		String sDos = null;
		String sCall = null;

		RdmDebug.debug("In make_NewBaseTxtFile...");
		// arrlRet is the caller's list, so the removals below change it in place.
		arrlRet = arrlPath;
		
		// With no list given, paths come from drvRecord.inf, grouped by each OS value
		// bitWisePermutations returns for iOSType; an unreadable record file leaves the list empty
		// and the call returns null.
		if (arrlRet == null || arrlRet.isEmpty()) {
			if (this.txtMReadDrvRecordInf()) {
				arrlRet = this.getArrayTxtSetupFileFrRecInf(iOSType);
			}
		}
		
		if (arrlRet == null || arrlRet.isEmpty()) {
			RdmDebug.debug("System can not generate a base txtsetup.oem because the arraylist is empty.");
			return null;
		}

		// Candidates are checked as the mkTxtPath folder, the directory and txtsetup.oem; the
		// first that verifies is chosen, those failing before it are recorded for removal, and
		// those after it are not checked.
		sTmpPath = dvUtils.mkTxtPath();
				
		sDestDir = null;
		sSrcDir = dvUtils.appendBackSlash(sTmpPath);
		ArrayList arrlExlcdDirs = new ArrayList();
		//LOOKING FOR ONE VALID DIRECTORY AMONG...
		for (int i = 0; i < arrlRet.size(); i++) {
			String sPathIn = (String) arrlRet.get(i);
			sDos = sSrcDir+sPathIn+File.separator+"txtsetup.oem";
			bStat = fndTxtSetupBase_Init(sDos);
			if (!bStat) {
				arrlExlcdDirs.add(sPathIn);
				continue;
			}
			
			sDestDir = dvUtils.mkTxtPath(iOSType);
			sDestDir = dvUtils.appendBackSlash(sDestDir);
			sDestDir = sDestDir+"txtsetup.oem";
			
			sCall = sPathIn;
			bStat = true;
			break;
		}
		
		if (!bStat) {
			return null;
		}
		
		// Drops the failed candidates and then the chosen one, comparing ignoring case, so the
		// list returned holds the remaining directories: [a, b, c] with a failing and b valid
		// leaves [c].
		for (int j = 0; j < arrlExlcdDirs.size(); j++) {
			String sExcluded = (String) arrlExlcdDirs.get(j);
			if (arrlRet.contains(sExcluded)) {
				for (int k = 0; k < arrlRet.size(); k++) {
					String sTmp = (String) arrlRet.get(k);
					if (sTmp.compareToIgnoreCase(sExcluded) == 0) {
						arrlRet.remove(k);

					}
				}
			}
		}
		
		if (arrlRet.contains(sCall)) {
			for (int i = 0; i < arrlRet.size(); i++) {
				String sTmp = (String) arrlRet.get(i);
				if (sTmp.compareToIgnoreCase(sCall) == 0) {
					arrlRet.remove(i);

				}
			}
		}
		
		RdmDebug.debug("Calling modifyNewBaseFile ...sDest"+sCall+" sSrcDir = "+sSrcDir);
		// The chosen directory becomes the base file with bInitDB true, so database parameter
		// objects are staged for its descriptions; a failure there makes the whole call return
		// null.
		bStat = this.modifyNewBaseFile(sCall, sSrcDir, true);
		if (!bStat) {
			return null;
		}

		return arrlRet;
	}

    /**
     * Verifies srcDir plus destDir plus txtsetup.oem, then loads and reshapes it through
     * modifyNewBaseFile with bInitDB false, so no database parameter objects are staged. A null or
     * empty srcDir gives false.
     */
    public boolean make_TextsetupOEM(String srcDir,String destDir) {
        boolean bRet = false;

		if (srcDir == null || srcDir.length() <= 0)
			return bRet;
			
		String sDos = srcDir.concat(destDir);
		
		bRet = fndTxtSetupBase_Init(dvUtils.appendBackSlash(sDos).concat("txtsetup.oem"));
		if (!bRet)
			return bRet;
			
		RdmDebug.debug("Calling modifyNewBaseFile from make_TextsetupOEM..."+destDir+" sSrcDir = "+srcDir);
		bRet = this.modifyNewBaseFile(destDir, srcDir, false);
		if (!bRet)
			return bRet;
			
		bRet = true;
			
		return bRet;
	}
		

    /**
     * The result is ordered by OS value, in the order bitWisePermutations gives them, then by
     * record order; each path's OS comes from hmRecPath2OS, which txtMReadDrvRecordInf filled for
     * the same paths.
     */
    private final ArrayList getArrayTxtSetupFileFrRecInf(int iOSType) {
		ArrayList arrlRet = new ArrayList();
		ArrayList arrlInLocalXP = new ArrayList();
		
		ArrayList arrlEq = dvUtils.bitWisePermutations(iOSType);
		Assert.assertNotNull(arrlEq);
		ArrayList arrlTemp = getTxtSetupFrRecInf();
		Assert.assertNotNull(arrlEq);
		for (int i = 0; i < arrlEq.size(); i++) {
			int iPrm = ((Integer) arrlEq.get(i)).intValue();
			
			for (int k = 0; k < arrlTemp.size(); k++) {
				String sPath = (String) arrlTemp.get(k);
				if (iPrm == ((Integer)hmRecPath2OS.get(sPath)).intValue()) {
					arrlRet.add(sPath);
				}
			}
		}
		
		return arrlRet;
	}

    /**
     * Reads drvRecord.inf under the source root's driver folder, stores the lines as the record
     * image, then parses the lines after the first line that starts with '[' and contains TEXTMODE
     * past its first character, up to the next '['. Without such a header parsing starts at the
     * second line.
     */
    public boolean txtMReadDrvRecordInf() {
		ArrayList arrlRet = new ArrayList();
		String sTargetSectB = "TEXTMODE";
		
		//SRC ROOT...
		String sSrcRoot = dvUtils.getSrcRoot();
		sSrcRoot = sSrcRoot+InputModConstants.DRVR_LOCAL_W32DRIVERS;
		String sNewSrcDir = sSrcRoot+File.separator+"drvRecord.inf";
		ArrayList arrlRec = IMFileSystem.readFile(sNewSrcDir);
		if (arrlRec != null && !arrlRec.isEmpty()) {
			setDrvRecordInf(arrlRec);
		} else {
			return false;
		}

		arrlRet = new ArrayList();
		int iLineNum = 0;
		for (int i = 0; i < arrlRec.size(); i++) {
			String sLine = (String) arrlRec.get(i);
			int iRet = sLine.indexOf(sTargetSectB);
			if (iRet > 0 && sLine.startsWith("[")) {
				iLineNum = i;
				break;
			}
		}

		iLineNum = iLineNum + 1; // start immediately after the section line

		for (int i = iLineNum; i < arrlRec.size(); i++) {
			String sLocalInput = (String) arrlRec.get(i);
			String sBuff = null;
			if (sLocalInput.startsWith("["))
				break;

			if (!DeviceDrvTxtmodeInputMod.isValidLine(sLocalInput))
				continue;

			sBuff = null;
			String sFirstItem = null;
			// Each entry is a path field, a comma and an OS number, so ',2' maps the path field to
			// OS 2; the text before the first separator, after stripOffExtraCharsBegin, keys
			// hmRecPath2Key with the whole line.
			StringTokenizer st = new StringTokenizer(sLocalInput, ",");
			if (!st.hasMoreTokens())
				continue;

			sBuff = st.nextToken();
			// A line without a second field throws NoSuchElementException and a non-numeric one
			// NumberFormatException; neither is caught here.
			String sOS = st.nextToken(); // this token is required
			Integer objOSType = Integer.valueOf(sOS);

			arrlRet.add(sLocalInput);
			sFirstItem = parseInfFile.stripOffExtraCharsBegin(sBuff, File.separator);
			// A first field with no separator left makes indexOf return -1 and substring throw.
			sFirstItem = sFirstItem.substring(0,sFirstItem.indexOf(File.separator)); // leading directory
			hmRecPath2Key.put(sFirstItem, sLocalInput);
			setTxtSetupFrRecInf(sBuff);
			hmRecPath2OS.put(sBuff,objOSType);
		}

		// The raw [TEXTMODE] lines become the base path list that reConstDrvRecordInf later
		// extends.
		setEntireBasePathsList(arrlRet);
		return true;
	}

    private static final void setTxtSetupFrRecInf(String sPath) {
    		arrlTxtSetupFrRecInf.add(sPath);
    }
    
    private static final ArrayList getTxtSetupFrRecInf() {
    		return arrlTxtSetupFrRecInf;
    }

    /**
     * Unboxes the OS number recorded for the path; an unrecorded path throws NullPointerException.
     */
    public int getOSID_From_sSrcPath(String sSrcPath) {
		return ((Integer)hmRecPath2OS.get(sSrcPath)).intValue();
    }
		
    /**
     * Reads the PNP entries from the current record image, which txtMReadDrvRecordInf or a rebuild
     * must have set, and keeps them for grpDrvRecordInf; true when at least one was found.
     */
    public static boolean readRemainingINF() {
		boolean bRead = false;
		ArrayList arrlRec = new ArrayList();
		arrlRec = parseInfFile.readEntries(getDrvRecordInf(), "PNP");
		setEntirePNPList(arrlRec);
		if (arrlRec.size() > 0)
			bRead = true;

		return bRead;
	}

    /**
     * Keeps one backup: an old .bak is deleted, the current drvRecord.inf renamed to .bak, then
     * the in-memory record image written. Returns the write result.
     */
    public boolean buildDrvRecordInf() {
		boolean bStat = false;
		String sSrcRoot = dvUtils.getSrcRoot();
		sSrcRoot = sSrcRoot+InputModConstants.DRVR_LOCAL_W32DRIVERS;
		sSrcRoot = sSrcRoot+File.separator+"drvRecord.inf";

		if (IMFileSystem.isFile(sSrcRoot)){
			String sBuf = sSrcRoot+".bak";
			if (IMFileSystem.isFile(sBuf))
				IMFileSystem.deleteFile(sBuf);
			IMFileSystem.renameFileTo(sSrcRoot, sBuf);
	    	}
    	
		bStat = IMFileSystem.writeArrayToTxtFile(sSrcRoot, getDrvRecordInf());
		if (!bStat) {
			return bStat;
		}
		
		return true;
	}

    /**
     * Builds a [TEXTMODE] entry of directory, separator, TEXTMODE, comma and OS, so directory
     * 'drv1' and OS 2 give 'drv1\TEXTMODE,2' where the separator is a backslash.
     */
    public static String createEntryForDrvRecordInf(String sDir, int iOS) {
		StringBuffer sbf = new StringBuffer();
		Integer objOS = null;
		String sRet = null;
		
		sbf = sbf.append(sDir);
		sbf = sbf.append(File.separator);
		sbf = sbf.append("TEXTMODE");
		sbf = sbf.append(",");
		objOS = ParseKeyValuePairFile.convertoInteger(iOS);
		sRet = objOS.toString();
		sbf = sbf.append(sRet);
		sRet = sbf.toString();
		
		return sRet;
	}

	public static void update_AddToRecPath2OSHashMap(String sPath,int iOSNum) {		
		Integer objInt = new Integer(iOSNum);
		hmRecPath2OS.put(sPath, objInt);		
	}

    /**
     * A null entry rebuilds the record with an empty [TEXTMODE] section; otherwise the entry is
     * appended to the stored base path list itself, so that list grows in place, before the record
     * is regrouped.
     */
    public static void reConstDrvRecordInf(String sEntry) {
		ArrayList arrlRet = new ArrayList();
	
		if (sEntry == null)
			arrlRet = new ArrayList();
		else {
			arrlRet = getEntireBasePathList();
			Assert.assertNotNull(arrlRet);
			arrlRet.add(sEntry);
		}
		
		grpDrvRecordInf(arrlRet);
	}

    /**
     * The new image is '[TEXTMODE]', the entries, a line holding a newline, then the PNP list; the
     * base path list is set to the same entry list.
     */
    private static final void grpDrvRecordInf(ArrayList arrlRet) {
		ArrayList arrlNew = new ArrayList();
		arrlNew.add("[TEXTMODE]");
		arrlNew.addAll(arrlRet);
		arrlNew.add("\n");
		arrlNew.addAll(arrlEntirePNPList);
		setEntireBasePathsList(arrlRet);
		resetDrvRecordInf(arrlNew);
	}
	
    /**
     * Leaves the image alone when the content is equal; otherwise clears the current list before
     * replacing it, which also empties any list a caller got earlier from getDrvRecordInf.
     */
    private static final void resetDrvRecordInf(ArrayList arrlNew) {
		ArrayList arrlDriver = getDrvRecordInf();
		if (arrlDriver.equals(arrlNew))
			return;
			
		clearDrvRecordInf();
		setDrvRecordInf(arrlNew);
	}

    private static final void clearDrvRecordInf() {
		arrlRecInf.clear();
	}
	
    /**
     * Same list as listDirByOSType_FrDB, null included.
     */
    public ArrayList getArrlBasePathByOSType(int iOS) {
    		ArrayList arrlRes = new ArrayList();
    		
    		arrlRes = listDirByOSType_FrDB(iOS);
    		return arrlRes;
	}

    // THIS SECTION IS for function to retrieve information from databases... ----
    public boolean getDB_ONTxtModeDriver() {
        boolean bStat = false;
        bStat = true;
        ArrayList arrlRet = new ArrayList();

        StringBuffer sSqlStatement = new StringBuffer();

        // Every column of every TextModeDriver row is read into DBGetTxtModeDrvr objects and
        // stored even when empty; false only signals that no rows came back.
        sSqlStatement.append("Select * from ").append("TextModeDriver");
        String strSql = sSqlStatement.toString();

        String strJavaClassName = "com.ibm.rdm.tim.timinput.DBGetTxtModeDrvr";
        arrlRet = templateManager.queryDb(strSql, strJavaClassName);
        Assert.assertNotNull(arrlRet);

        if (arrlRet.isEmpty())
            bStat = false;
        setDBDevDrvTxt(arrlRet); // save to global variable

        return bStat;
    }

    /**
     * Needs getDB_ONTxtModeDriver first. Clears the description maps and the shared primary-ID
     * maps, then each row with an ID of at least 300, a description, a directory and an OS of zero
     * or more fills the description maps and the instance directory, tag and LCA data, and the
     * local maps go to DeviceDrvTxtmodeInputMod. Returns descriptions in row order, one per kept
     * row.
     */
    public ArrayList listTxtDrvrDescFromDB() {
        ArrayList arrlData = new ArrayList();
        ArrayList arrlDesc = new ArrayList();
        int decReturnedID = 0;
        String sTxtDrvrDesc = null;
        String sTxtDrvrDir = null;
        int iOSType = 0;
        String sTagFile = null;
        String sVersion = null;
        String sFileName = null;
        Integer objOS = null;
        Integer objPrmID = null;
        
        this.clrStoredValues();
        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
        
		// hmLocalPciToPrmID maps description to primary ID and hmLocalPrmIDToDesc maps the other
		// way.
		HashMap hmLocalPciToPrmID = new HashMap();
		HashMap hmLocalPrmIDToDesc = new HashMap();
        HashMap hmLocalDescToVersion = new HashMap();
    	HashMap hmLocalPriToOSType = new HashMap();
        
        // With no rows, the stored empty list itself is returned after the clear.
        if (arrlData.isEmpty()) 
        	return arrlData;
        
        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
            decReturnedID = txtObj.getid();
            if (decReturnedID < 300) // ids below 300 are skipped
            		continue;
            objPrmID = new Integer(decReturnedID);
            sTxtDrvrDesc = txtObj.getDesc();
            
            sTxtDrvrDir = txtObj.getDir();
            iOSType = txtObj.getOS();
            sFileName = txtObj.getFile();
            sVersion = txtObj.getVersion();
            sTagFile = txtObj.getLCAFile();

            objOS = new Integer(iOSType);
            if (sTxtDrvrDesc == null || sTxtDrvrDir == null || iOSType < 0)
            		continue;
            hmDescPath.put(sTxtDrvrDesc, sTxtDrvrDir);
            hmDescOS.put(sTxtDrvrDesc, objOS);
            hmDescFile.put(sTxtDrvrDesc, sFileName);
            
            arrlDesc.add(sTxtDrvrDesc);
            hmLocalPciToPrmID.put(sTxtDrvrDesc, objPrmID);
            hmLocalPrmIDToDesc.put(objPrmID, sTxtDrvrDesc);
            hmLocalDescToVersion.put(sTxtDrvrDesc, sVersion);		
            
            // The instance lists and maps are not cleared here, so a second call adds each
            // directory and ID again.
            arrlDBDirs.add(sTxtDrvrDir);
            hmDBDirToTagFile.put(sTxtDrvrDir, sFileName);
            hmPrmIDToLCAFile.put(objPrmID, sTagFile);
            arrlPrimeIDs.add(objPrmID);
            hmPrmIDToDir.put(objPrmID, sTxtDrvrDir);
            
            hmLocalPriToOSType.put(objPrmID,objOS);
        }
        
        DeviceDrvTxtmodeInputMod.setHmPrimeIDToPCI_dbTABLE(hmLocalPciToPrmID);
        DeviceDrvTxtmodeInputMod.setHmPrimeIDToDescription(hmLocalPrmIDToDesc);
        DeviceDrvTxtmodeInputMod.setHmDescToVersion(hmLocalDescToVersion);
        
        // hash primary ID to os
    	DeviceDrvTxtmodeInputMod.setPrimaryIDToOSType(hmLocalPriToOSType);
    	
        DeviceDrvTxtmodeInputMod.setExistingDescInDB(arrlDesc);
        
	    return arrlDesc;
    }

    /**
     * Drops data from a previous listing and PCI mapping; one empty map object is passed to all
     * four setters, and the PCI collections get a new empty list.
     */
    private final void clrStoredValues() {
        hmDescPath.clear();
        hmDescOS.clear();
        hmDescFile.clear();
        HashMap hmLocalEmpty = new HashMap();

        DeviceDrvTxtmodeInputMod.setHmPrimeIDToPCI_dbTABLE(hmLocalEmpty);
        DeviceDrvTxtmodeInputMod.setHmPrimeIDToDescription(hmLocalEmpty);
        DeviceDrvTxtmodeInputMod.setHmMainPciIDToPrimaryID(hmLocalEmpty);
        DeviceDrvTxtmodeInputMod.setHmSecondaryPCIidToPrimaryID(hmLocalEmpty);
        DeviceDrvTxtmodeInputMod.setPCICollections(new ArrayList());
    }

    // GET TXTDRVR.DESC -- search by description
    public ArrayList findOtherTxtDrvrDescFromDB(String txtDrvrDesc) {
        ArrayList arrlData = new ArrayList();
        ArrayList arrlDesc = new ArrayList();
        int decID = 0;
        String sTxtDrvrDesc = null;
        String sTxtDrvrDir = null;
        int iOSType = 0;
		String sKeyCopy = null;

        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		HashMap hmLocalIDToDesc = new HashMap();
		Integer objPrmID = null;

		if (arrlData.isEmpty() || arrlData == null)
			return arrlData;
			
		if (txtDrvrDesc == null)
			return arrlData;

		// The cleaned description is compared ignoring case with each row that has a description,
		// a directory and a non-negative OS; the first match's ID is recorded and, because the
		// loop stops there, its directory stays in sTxtDrvrDir.
		sKeyCopy = dvUtils.cleanDescription(txtDrvrDesc);
		sTxtDrvrDir = null;

        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			objPrmID = new Integer(decID);
            sTxtDrvrDesc = txtObj.getDesc();
            sTxtDrvrDir = txtObj.getDir();
            iOSType = txtObj.getOS();
            if (sTxtDrvrDesc == null || sTxtDrvrDir == null || iOSType < 0)
            		continue;
            if (sKeyCopy.compareToIgnoreCase(sTxtDrvrDesc) == 0) {
				arrlDesc.add(objPrmID);
				break;
			}
			
		}
		
        if (arrlDesc.isEmpty())
            return arrlDesc;

        // Every row whose directory equals the matched row's directory, case included, adds its ID
        // once, so the result starts with the matched ID followed by other IDs sharing that
        // folder, e.g. [301, 305] when both rows use 'drv1'.
        itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			sTxtDrvrDesc = txtObj.getDir();
			decID = txtObj.getid();
			objPrmID = new Integer(decID);
			if (sTxtDrvrDesc.compareTo(sTxtDrvrDir) == 0) {
				if (!arrlDesc.contains(objPrmID))
					arrlDesc.add(objPrmID);
			}
        }

        return arrlDesc;
    }

    // get dir given primary ID
    public String getDirFromDB(int iPrimeID) {
        ArrayList arrlData = new ArrayList();
        int decID = 0;
        String sTxtDrvrDir = null;

        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		if (arrlData.isEmpty() || arrlData == null)
			return null;

        // Scans every row, so if several rows share the ID the last one's directory wins; no match
        // gives null.
        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			if (decID == iPrimeID) {
				sTxtDrvrDir = txtObj.getDir();
			}
		}
		
		return sTxtDrvrDir;
    }

    // get version given primary ID
    public String getVersionStringFromDB(int iPrimeID) {
        ArrayList arrlData = new ArrayList();
        int decID = 0;
        String sRet = null;
        
        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		if (arrlData.isEmpty() || arrlData == null)
			return sRet;

        // As in getDirFromDB: the last matching row wins, null when none matches.
        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			if (decID == iPrimeID) {
				sRet = txtObj.getVersion();
			}
		}

		return sRet;
    }
	
    // get os type given primary ID
    public int getOSTypeFromDB(int iPrimeID) {
        ArrayList arrlData = new ArrayList();
        int decID = 0;
        int iRet = 0;

        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		if (arrlData.isEmpty() || arrlData == null)
			return iRet;

        // No matching ID returns 0.
        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			if (decID == iPrimeID) {
				iRet = txtObj.getOS();
			}
		}
		
		return iRet;
    }

    /**
     * Returns the row's file column, the same value listTxtDrvrDescFromDB puts in
     * hmDBDirToTagFile.
     */
    public String getTagFileFromDB(int iPrmID) {
        ArrayList arrlData = new ArrayList();
        int decID = 0;
        String sRet = null;

        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		if (arrlData.isEmpty() || arrlData == null)
			return sRet;

        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			if (decID == iPrmID) {
				sRet = txtObj.getFile();
			}
		}
		
		return sRet;
    }

    /**
     * Returns the LCA column by scanning; getLCAFromHmap gives the same from the map once
     * listTxtDrvrDescFromDB has run.
     */
    public String getLCAFileFromDB(int iPrmID) {
        ArrayList arrlData = new ArrayList();
        int decID = 0;
        String sRet = null;

        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);
		
		if (arrlData.isEmpty() || arrlData == null)
			return sRet;

        Iterator itr = arrlData.iterator();
        while (itr.hasNext()) {
            DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();
			decID = txtObj.getid();
			if (decID == iPrmID) {
				sRet = txtObj.getLCAFile();
			}
		}
		
		return sRet;
	}
	
    public String getLCAFromHmap(Integer objPrmID) {
		return (String) hmPrmIDToLCAFile.get(objPrmID);		
	}
//----------------------------------------
    // listing text mode tmplt path off DB for specific os type to bld jar
    public ArrayList listDirByOSType_FrDB(int iOSType) {
        int decID = 0;
        
        ArrayList arrlDirList = new ArrayList();
        ArrayList arrlData = new ArrayList();
        ArrayList arrlOSTypes = new ArrayList();

        arrlOSTypes = dvUtils.bitWisePermutations(iOSType);
        if (arrlOSTypes == null || arrlOSTypes.isEmpty()) 
        	return null;

        arrlData = new ArrayList();
        arrlData = getDBDevDrvTxt();
        Assert.assertNotNull(arrlData);

        if (arrlData.isEmpty())
            return arrlData;

		int decOSTypeMatch = 0;
        Iterator itr = arrlData.iterator();
		// For each OS value in turn all rows are scanned, and rows whose OS equals it exactly add
		// their directory once; the iterator is renewed per value, so the order is by OS value
		// then row order. Null comes back when there are no OS values and the stored empty list
		// when there are no rows.
		for (int i = 0; i < arrlOSTypes.size(); i++) {
			int iOSMajorType = ((Integer)arrlOSTypes.get(i)).intValue();
			while (itr.hasNext()) {
				DBGetTxtModeDrvr txtObj = (DBGetTxtModeDrvr) itr.next();

				decOSTypeMatch = txtObj.getOS();
				decID = txtObj.getid();
				if (decOSTypeMatch == iOSMajorType) {				
					String sTxtDrvrDirNew = txtObj.getDir();
					if (!arrlDirList.contains(sTxtDrvrDirNew))
						arrlDirList.add(sTxtDrvrDirNew);		
				}			
			}
			itr = arrlData.iterator();
		}

        return arrlDirList;
    }


    /**
     * Fills placeholders %1 to %8 of the insert template with key, cleaned description, directory,
     * OS, file name, version, SCSI flag and path, so key 412 replaces %1 with '412'; a null or
     * empty path becomes an empty string. Unlike composeSqlStringForAddTxtmode it does not store
     * the key.
     */
    public String composeInitSqlStringForAddTxtmode(long txtModeTableKey, String desc, int iOS, String sTxtDrvrDir, String sTxtDrvrFileName, String sTxtDrvrVersion, int iSCSI, String sReturnedPath) {

        String insrtStmtSample = InputModConstants.INSERT_TXTDRIVER_STATEMENT;
        String strSqlStmt = null;
        Integer integerOS = null;
        Long objTbleKey = new Long(txtModeTableKey);
        String sVal = null;
        Integer objSCSI = null;

        desc = DeviceDrvTxtmodeInputMod.cleanDescription(desc);

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(insrtStmtSample, "%1", objTbleKey.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%2", desc);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%3", sTxtDrvrDir);
        integerOS = ParseKeyValuePairFile.convertoInteger(iOS); // convert int number to Integer object
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%4", integerOS.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%5", sTxtDrvrFileName);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%6", sTxtDrvrVersion);
        objSCSI = ParseKeyValuePairFile.convertoInteger(iSCSI);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%7", objSCSI.toString());


        if (sReturnedPath == null || sReturnedPath.length() <= 0) {
            sVal = ""; // send an empty string in
        } else {
            sVal = sReturnedPath;
        }

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%8", sVal);

        return strSqlStmt;
    }

    /**
     * Returns null when any of the three PCI strings is null; otherwise substitutes key, the three
     * IDs and the primary ID into %1 to %5.
     */
    public String composeInitSqlStringForPCITable(long txtModeKey, String sPCIID, String sSubPCIID, String sSubSubPCIID, int iPrimeID) {

        String insrtStmtSample = InputModConstants.INSERT_TXTMODEPCIID_STATEMENT;
        String strSqlStmt = null;
        Integer integerOS = null;
        Long objTbleKey = new Long(txtModeKey);

        if (sPCIID == null || sSubPCIID == null || sSubSubPCIID == null)
            return null;
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(insrtStmtSample, "%1", objTbleKey.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%2", sPCIID);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%3", sSubPCIID);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%4", sSubSubPCIID);
        integerOS = ParseKeyValuePairFile.convertoInteger(iPrimeID);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%5", integerOS.toString());

        return strSqlStmt;
    }

    /**
     * Takes the next TextModeDriver key from the template manager and stores it as the static key
     * before building the statement, so getTxtModeTableKey returns the key used in the last
     * statement; needs templateManager set.
     */
    public String composeSqlStringForAddTxtmode(String desc, int iOS, String sTxtDrvrDir, String sTxtDrvrFileName, String sTxtDrvrVersion, int iSCSI, String sReturnedPath) {

        String insrtStmtSample = InputModConstants.INSERT_TXTDRIVER_STATEMENT;
        String strSqlStmt = null;
        Integer integerOS = null;
        Long objTbleKey = null;
        String sVal = null;
        Integer objSCSI = null;
        long lKey = 0L;

        if (sReturnedPath == null || sReturnedPath.length() <= 0) {
            sVal = ""; // send an empty string in
        } else {
            sVal = sReturnedPath;
        }

        objTbleKey = null;
        lKey = templateManager.getNextTableKey("TextModeDriver");

        setTxtModeTableKey(lKey); // SAVE FOR USE AGAIN

        objTbleKey = new Long(lKey);

        desc = DeviceDrvTxtmodeInputMod.cleanDescription(desc);

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(insrtStmtSample, "%1", objTbleKey.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%2", desc);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%3", sTxtDrvrDir);
        integerOS = ParseKeyValuePairFile.convertoInteger(iOS); // convert int number to Integer object
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%4", integerOS.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%5", sTxtDrvrFileName);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%6", sTxtDrvrVersion);
        objSCSI = ParseKeyValuePairFile.convertoInteger(iSCSI);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%7", objSCSI.toString());

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%8", sVal);

        return strSqlStmt;
    }

    /**
     * Same statement with a caller-supplied key, which is also stored as the current key.
     */
    public String composeSqlStringForAddTxtmode(long txtModeTableKey, String desc, int iOS, String sTxtDrvrDir, String sTxtDrvrFileName, String sTxtDrvrVersion, int iSCSI, String sReturnedPath) {

        String insrtStmtSample = InputModConstants.INSERT_TXTDRIVER_STATEMENT;
        String strSqlStmt = null;
        Integer integerOS = null;
        String sVal = null;
        Integer objSCSI = null;

        if (sReturnedPath == null || sReturnedPath.length() <= 0) {
            sVal = ""; // send an empty string in
        } else {
            sVal = sReturnedPath;
        }

        setTxtModeTableKey(txtModeTableKey); // SAVE FOR USE AGAIN

        Long objTbleKey = new Long(txtModeTableKey);

        desc = DeviceDrvTxtmodeInputMod.cleanDescription(desc);

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(insrtStmtSample, "%1", objTbleKey.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%2", desc);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%3", sTxtDrvrDir);
        integerOS = ParseKeyValuePairFile.convertoInteger(iOS); // convert int number to Integer object
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%4", integerOS.toString());
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%5", sTxtDrvrFileName);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%6", sTxtDrvrVersion);
        objSCSI = ParseKeyValuePairFile.convertoInteger(iSCSI);
        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%7", objSCSI.toString());

        strSqlStmt = RdmUtil.sqlSubstituteSubstring(strSqlStmt, "%8", sVal);

        return strSqlStmt;
    }

    /**
     * IDs of zero or less do nothing. PCI rows that reference the ID are deleted before the driver
     * row itself, so no TextModePciId row is left referring to a removed driver; each statement is
     * logged first.
     */
    public void deleteEntryFrTxtDrvrDB(int iPrimeID) {
        String deleteStatament;

        if (iPrimeID > 0) {
            //first the PCI table entry
            deleteStatament = "Delete from TextModePciId where referenceId = "+iPrimeID;
            RdmDebug.debug(deleteStatament);
            templateManager.updateDb(deleteStatament);
            
            //then the txtdrvr table
            deleteStatament = "Delete from TextModeDriver where id =" + iPrimeID;
            RdmDebug.debug(deleteStatament);
            templateManager.updateDb(deleteStatament);
        }
        
    }

    /**
     * Adopts the given manager only when none is set, so an existing one is used even when a
     * different one is passed.
     */
    public void deleteEntryFrTxtDrvrDB(int iPrimeID, TemplateManager templateManager) {
        if (this.templateManager == null)
            this.templateManager = templateManager;

        deleteEntryFrTxtDrvrDB(iPrimeID);
    }

    /**
     * Same two deletes in the same order, run through the given action instead of the template
     * manager.
     */
    public void deleteEntryFrTxtDrvrDB(int iPrimeID, RunDbAction dbAction) {
        String deleteStatament;

        if (iPrimeID > 0) {
            //first the PCI table entry
            deleteStatament = "Delete from TextModePciId where referenceId = "+iPrimeID;
            RdmDebug.debug(deleteStatament);
            dbAction.updateDb(deleteStatament);
            
            //then the txtdrvr table
            deleteStatament = "Delete from TextModeDriver where id =" + iPrimeID;
            RdmDebug.debug(deleteStatament);
            dbAction.updateDb(deleteStatament);
        }
    }

	/**
	 * Maps the single OS values 1, 2 and 4 to their local folder constants; any other value,
	 * combined ones included, gives null.
	 */
	public String getOSDir(int iOS) {
		String sRet = null;
		switch (iOS) {
			case 1:
				sRet = InputModConstants.DRVR_LOCAL_TXTMODE_W2K;
				break;
			case 2:
				sRet = InputModConstants.DRVR_LOCAL_TXTMODE_XP;
				break;
			case 4:
				sRet = InputModConstants.DRVR_LOCAL_TXTMODE_NET;
				break;
			default:
				break;
		}

		return sRet;
	}

	/**
	 * An empty map changes nothing; entries are merged, so titles from earlier files remain.
	 */
	public void setHashMap(HashMap hmNewList, boolean bBaseCopy) {
    	if (hmNewList.size() > 0) {
    		if (bBaseCopy)
    			hmSectBase.putAll(hmNewList);
    		else 
    			hmSectList.putAll(hmNewList);
		}
	}
	
    public void setSrcPathToDelete(String sSrcDir) {
		sSrcPathForRemoval = sSrcDir;
	}
	
    public static String getSrcPathToDelete() {
		return sSrcPathForRemoval;
	}
	
    /**
     * Stores the caller's list object itself, so later edits to that list show up in the record
     * image.
     */
    private static final void setDrvRecordInf(ArrayList arrlDrvRecordInf) {
		arrlRecInf = arrlDrvRecordInf;
	}
	
	public static ArrayList getDrvRecordInf() {
		return arrlRecInf;
	}

	public static ArrayList getArrlBasePathsList() {
		return arrlBasePathsList;
	}
	
    /**
     * Also stores the list object itself; reConstDrvRecordInf appends to it in place.
     */
    private static final void setEntireBasePathsList(ArrayList arrlSrcDir) {
		arrlEntireTxtBasePaths = arrlSrcDir;
	}

	public static ArrayList getEntireBasePathList() {
		return arrlEntireTxtBasePaths;
	}

    public void setDBDevDrvTxt(ArrayList arrlDBTxtDrv) {
		arrlDBDevDrvTxt = arrlDBTxtDrv;
    }

    /**
     * Returns the stored list itself, shared with every lookup method that scans it.
     */
    public ArrayList getDBDevDrvTxt() {
		return arrlDBDevDrvTxt;
    }
	
	// returns 0 if the map is empty, the primary ID otherwise
    public int getPrimeID(String sDesc) {
		int iRet = 0;

		// An empty map gives 0; a non-empty map without the description throws
		// NullPointerException on unboxing.
		if (!hmDescID.isEmpty()) {
			iRet = ((Integer) hmDescID.get(sDesc)).intValue();
		}
		return iRet;
    }

    /**
     * A null key gives null without a lookup.
     */
    public static String getPathfromDB(String sKey) {
        String sRetPath = null;

        if (sKey != null) {
            sRetPath = (String) hmDescPath.get(sKey);
        }

        return sRetPath;
    }

    /**
     * An unknown description throws NullPointerException on unboxing.
     */
    public int getOSNumfromDB(String sKey) {
        return ((Integer) hmDescOS.get(sKey)).intValue();
    }

    public static ArrayList getNewTxtDrvrDescription() {
		return arrlNewTxtDesc;
	}
	
	public String getNewTxtDrvrInfo(String sDesc) {
		return (String) hmNewDescFile.get(sDesc);
	}

    // accumulates paths added to the jar build
    public void addEntryToJarBuildArray(String jarName) {
		arrlJarPath.add(jarName);
	}

    public void clearJarBuildArray() {
		arrlJarPath.clear();
	}

    private static final void setEntirePNPList(ArrayList arrlPnPList) {
		arrlEntirePNPList = arrlPnPList;
	}	

    public String getDirFromDesc(String sKey) {
		return (String) hmDescPath.get(sKey);
	}

    /**
     * Loads sSrcDir plus sDest plus txtsetup.oem as the master copy, rewrites its dll keys, adds
     * new [Config.*] sections, and rebuilds the [Disks] lines to a file-and-path form while
     * recording each disk's driver file path relative to sDest. With bInitDB true it then stages
     * database parameter objects through initFirstDBRow. A null sDest gives false.
     */
    public boolean modifyNewBaseFile(String sDest, String sSrcDir, boolean bInitDB) {        
        ArrayList arrlDiskBase = new ArrayList();        
        
		String sFileName = null;
		boolean bStat = false;
		String sFilePath = null;
        String sPath = sDest;
        int iCol = 0;
        
        if (sPath == null)
        	return false;
        	
		// Both parts get the ending appendBackSlash adds, so that source, destination and
		// 'txtsetup.oem' join into one path.
		sPath = dvUtils.appendBackSlash(sPath);
		sSrcDir = dvUtils.appendBackSlash(sSrcDir);
        //have a valid directory, go forth and set the path
		sFilePath =	sSrcDir+sPath;
		
		// resetArrays runs and the source path and directory are published before the read, since
		// the read and the later lookups go through DeviceDrvTxtmodeInputMod's static state.
		DeviceDrvTxtmodeInputMod dvInput = new DeviceDrvTxtmodeInputMod();
		dvInput.resetArrays();

		RdmDebug.debug("In ModifyNewBaseFile... setting sSrcPath = "+sFilePath+" sPath In ~ dir ="+sDest);
		DeviceDrvTxtmodeInputMod.setSrcPath(sFilePath); 
		DeviceDrvTxtmodeInputMod.setDrvrDir(sDest);

        String sTxtSetup = sFilePath+"txtsetup.oem"; 
		bStat = this.processBaseFile(sTxtSetup);
		if (!bStat) 
			return bStat;

        ArrayList arrlFiltered = new ArrayList();
        ArrayList arrlBase = new ArrayList();
        ArrayList arrlConfig = new ArrayList();

        arrlBase = DeviceDrvTxtmodeInputMod.getBaseTxtFileArray();

        // The filtered copy, with new [Config.*] titles added, replaces the master array only when
        // getNewConfigSection is non-empty; otherwise the master keeps its original dll lines.
        arrlFiltered = filterOutDLLKeys(arrlBase);
        arrlConfig = DeviceDrvTxtmodeInputMod.getNewConfigSection();
        if (arrlConfig == null || arrlConfig.isEmpty()) {
        	//need not add any anything just move on
        } else
        		DeviceDrvTxtmodeInputMod.setBaseTxtFileArray(addNewConfigSection(arrlFiltered));
        	
        // GET DISK-FILES-JUMPER INFORMATION FROM A *MASTER* COPY ...
        ArrayList arrlTargetDisks = new ArrayList();
        arrlTargetDisks = DeviceDrvTxtmodeInputMod.getDiskSectBaseArray();
        Assert.assertNotNull(arrlTargetDisks);
        StringTokenizer subStr = null;
        String sDsGroup = null;
        // Each [Disks] line is split at its first comma: the part up to and including it is kept,
        // the next field is the tag file and the one after is the path. For 'd1 = "Disk 1",
        // \disk1, \' the kept part is 'd1 = "Disk 1",', the driver file path is sDest plus '\',
        // and the line is rebuilt as 'd1 = "Disk 1", \' plus the name fndFile returns plus ', \'.
        for (int i = 0; i < arrlTargetDisks.size(); i++) {
            String sTmp = (String) arrlTargetDisks.get(i);
            iCol = 0;
            iCol = sTmp.indexOf(",");
            // No comma, or a comma at position 0, skips the line and leaves it out of the rebuilt
            // section.
            if (iCol <= 0)
                continue;
            sDsGroup = sTmp.substring(0, iCol + 1);
			StringBuffer sbf = new StringBuffer();
			sbf.append(sDsGroup);

            sTmp = sTmp.substring(iCol + 1);
			sTmp = sTmp.trim();
			
			try {
				subStr = new StringTokenizer(sTmp, ",");
				if (subStr.hasMoreTokens()) {
					sFileName = subStr.nextToken();
					sFileName = sFileName.trim();
					sFileName = dvUtils.fndFile(sFileName);
					String sNextSeg = subStr.nextToken();
					sNextSeg = sNextSeg.trim(); // the path found in the disk tag
					String sDrvFilePath = sDest+sNextSeg;
					// Where the separator is not a backslash, the path and driver file path are
					// converted to forward slashes before they are stored.
					if (File.separatorChar != '\\') {
						RdmDebug.debug("In makeNext seg..driverfilepath .. sNextSeg = "+sNextSeg);
						sNextSeg = dvUtils.substitueWithForwardSlash(sNextSeg);
						sDrvFilePath = dvUtils.substitueWithForwardSlash(sDrvFilePath);
						RdmDebug.debug("In makeNext seg..converted driverfilepath ?.. sNextSeg = "+sNextSeg+" sDrvFilePath= "+sDrvFilePath);
					}
					DeviceDrvTxtmodeInputMod.setDriverFilesPath(sDrvFilePath, sDsGroup);
					this.setTagDir(sNextSeg);
				}
			}
			catch (RuntimeException runEx) {
				// malformed [Disks] entry, keep the previous file name
			}
			
			// A line that threw above is still rebuilt, with the file name of the previous line or
			// null for the first.
			sbf.append(" "); //filename
			sbf.append("\\");
			sbf.append(sFileName);
			sbf.append(", ");
			sbf.append("\\");
			sTmp = sbf.toString();
			arrlDiskBase.add(sTmp);			
		}
		
		//IF REQUEST FOR ADDING DATABASE ENTRY IS FALSE, RETURN
		DeviceDrvTxtmodeInputMod.setDiskSectBase(arrlDiskBase);
		// The rebuilt lines replace the [Disks] master section either way; only the staging step
		// depends on bInitDB.
		if (!bInitDB)
			return bStat;

	    RdmDebug.debug("Before calling initFirstDBRow... sPathIn = "+sDest+" sFileName ="+sFileName);
		// sFileName here is the tag file of the last [Disks] line processed.
		bStat = initFirstDBRow(sDest,sFileName);
		if (!bStat)
			return bStat;

		return bStat;
	}

	/**
	 * For each description searchForDesc returns, takes its key, the file names from the first
	 * base section whose title holds that key and the word 'file', and the driver file path looked
	 * up from the item field ending that list; then it reads the inf file, adds PCI IDs for SCSI
	 * drivers, composes the LCA data and queues a TxtModeDBParms. Returns true when there are no
	 * descriptions, false at once on an unreadable inf or missing PCI IDs, otherwise the verdict
	 * of the last description that set one.
	 */
	public static boolean initFirstDBRow(String sPathIn, String sFileName) {
        ArrayList arrlDescList = new ArrayList();
        boolean bStat = false;
        
		arrlDescList = DeviceDrvTxtmodeInputMod.searchForDesc();
        RdmDebug.debug("In initFirstDBRow... ");
		Assert.assertNotNull(arrlDescList);
		
		bStat = true;
		for (int x = 0; x < arrlDescList.size(); x++) {
			//get the other important variables
			String sDesc = (String) arrlDescList.get(x);
			String sKey = DeviceDrvTxtmodeInputMod.getKeyFromDesc(sDesc);
			ArrayList arrlFiles = new ArrayList();
			if (sKey == null || sKey.length() <= 0)
				continue;
			
			// An empty file list marks the result false but lets later descriptions go on; each
			// later staged description sets it back to true.
			arrlFiles = getFilesWithDescKey(sKey); // file lists with itemID 0001,...
			Assert.assertNotNull(arrlFiles);
			if (arrlFiles.isEmpty()) {
				bStat = false;
				continue;
			}
			
			ArrayList arrlInf = new ArrayList();
			arrlInf = searchForInfFile(arrlFiles);
			
			String sFirst = null, sPath = null;
			StringTokenizer st = null;
			// The last element is the item field getFilesWithDescKey appended; for an entry like
			// 'driver = d1, x.sys, x' it is 'driver = d1', which splits on '=' and trims to 'd1'
			// as the key for getDriverFilesPath.
			String sZeroPath = (String) arrlFiles.get(arrlFiles.size()-1);
			if (sZeroPath != null) {
				st = new StringTokenizer(sZeroPath,"=");
				if (st.hasMoreTokens()) {
					sFirst = st.nextToken();
					// An item field without a second '=' part throws NoSuchElementException here.
					sPath = st.nextToken();
					sPath = DeviceDrvTxtmodeInputMod.getDriverFilesPath(sPath.trim());
				}
			}
			
			String sInf = DeviceDrvTxtmodeInputMod.getInfFile();
			int iCount = x;
			if (sInf != null && sInf.length() > 0) {
				TxtModeLCAParms txtLCA = new TxtModeLCAParms();
				
				txtLCA.setFileLists(arrlInf);
				txtLCA.setSInfFileName(sInf);
				String sRet = dvUtils.prependBackSlash(sPath);
				txtLCA.setDriverFilePath(sRet);
				
				// fall back to the second inf file if the first can't be read
				boolean bNext = DeviceDrvTxtmodeInputMod.getInformationFromInfFile(txtLCA);
				if (!bNext) {
					ArrayList arrlTmp = DeviceDrvTxtmodeInputMod.getInfFiles();
					if (arrlTmp != null && arrlTmp.size() > 1) {
						txtLCA.setSInfFileName((String) arrlTmp.get(1));
						bNext = DeviceDrvTxtmodeInputMod.getInformationFromInfFile(txtLCA);
						if (!bNext) {
							RdmDebug.debug("Inf file corrupted or wrong version.....");
						} 
					}	
				}
				// Returning here ends the loop, so descriptions after this one are not staged
				// while earlier ones stay queued.
				if (!bNext)
					return bNext;
				
				boolean bSCSI = DeviceDrvTxtmodeInputMod.isSCSI();
				if (bSCSI) {
					bStat = DeviceDrvTxtmodeInputMod.isPCIIDAvailable(txtLCA);						
					if (!bStat)
						return bStat;

					// the first in the array would be the main id
					ArrayList aIdList = new ArrayList();
					// The IDs are copied to a new list before clearPCIArray empties the shared
					// array, so this description keeps its IDs and the next one starts with none.
					aIdList.addAll(DeviceDrvTxtmodeInputMod.getPCIArray());
					txtLCA.setPCIIDs(aIdList);
					//need to free up array space
					DeviceDrvTxtmodeInputMod.clearPCIArray();
				}				
				
				StringBuffer sbTmp = new StringBuffer();
				// LCA names are '00' plus the loop index, so index 3 gives '003.lca' and index 12
				// gives '0012.lca'; the name is appended to sPathIn without a separator.
				String sBuf = "00"+Integer.toString(iCount)+".lca";
				sbTmp.append(sPathIn);
				sbTmp.append(sBuf);
				txtLCA.setLCAFile(sbTmp.toString());

				// The stored LCA path is the LCA folder constant, the ending appendBackSlash adds,
				// then sPathIn and the name.
				String sBufNew = InputModConstants.DRVR_TXTMODE_LCA_PATH;
				sBufNew = dvUtils.appendBackSlash(sBufNew);
				sBufNew = sBufNew.concat(sbTmp.toString());
				ArrayList arrlLCA = new ArrayList();
				//COMPOSE VALUES TO BE STAGED BACK TO LCA BASE FILE STRUCTURE
				DeviceDrvTxtmodeInputMod dvInput = new DeviceDrvTxtmodeInputMod();
				arrlLCA = dvInput.composeLCAFileArray(sDesc, txtLCA);
				// SCSI drivers also carry the text rebuildTxtsetupOEMForXP produces from the
				// master array for this description.
				if (DeviceDrvTxtmodeInputMod.isSCSI()) {
					String sTmp = dvUtils.rebuildTxtsetupOEMForXP(DeviceDrvTxtmodeInputMod.getBaseTxtFileArray(), sDesc);
					txtLCA.setTxtsetupFileData(sTmp);
				}
				txtLCA.setArrlLCAData(arrlLCA);
				txtLCA.setLCAFilePath(sBufNew);
				txtLCA.setDriverFilePath(dvUtils.prependBackSlash(sRet)); // have to reset

				//create a dbParm object to store all necessary field for db action
				TxtModeDBParms txtDBParm = new TxtModeDBParms();
				txtDBParm.setDesc(sDesc);
				txtDBParm.setDirectory(sPathIn);
				txtDBParm.setBScsi(DeviceDrvTxtmodeInputMod.isSCSI());
				txtDBParm.setLCAFile(sbTmp.toString());
				txtDBParm.setFile(sFileName);
				txtDBParm.setTxtLCAParms(txtLCA);
				txtDBParm.setMfg(DeviceDrvTxtmodeInputMod.getiMfg());
				txtDBParm.setVersion(DeviceDrvTxtmodeInputMod.getVersion());

				//Once all necessary field is set, store them
				DeviceDrvTxtmodeInputMod.addDBTxtModeObjects(txtDBParm);

				bStat = true;
			} else {         			
	        	//special for non-inf files
	        	if (DeviceDrvTxtmodeInputMod.isSCSI()) { // do nothing, scsi needs an inf file
	        		continue;	
	        	} else {
					//just copy over whatever is within the directory
					TxtModeLCAParms txtLCA = new TxtModeLCAParms();
					txtLCA.setFileLists(arrlInf);
					StringBuffer sbTmp = new StringBuffer();
					String sBuf = "00"+Integer.toString(iCount)+".lca";
					sbTmp.append(sPathIn);
					sbTmp.append(sBuf);
					txtLCA.setLCAFile(sbTmp.toString());
					String sLCATmp = dvUtils.mkTxtPath();
					sLCATmp = sLCATmp+InputModConstants.DRVR_TXTMODE_LCA_PATH;
					// first, the constant char path, then the lca file
					String sBufNew = InputModConstants.DRVR_TXTMODE_LCA_PATH;
					sBufNew = dvUtils.appendBackSlash(sBufNew);
					sBufNew = sBufNew.concat(sbTmp.toString());
					DeviceDrvTxtmodeInputMod dvInput = new DeviceDrvTxtmodeInputMod();
					ArrayList arrlLCA = new ArrayList();
					arrlLCA = dvInput.composeLCAFileArray(sDesc,txtLCA);
					txtLCA.setArrlLCAData(arrlLCA);
					txtLCA.setLCAFilePath(sBufNew);
					txtLCA.setDriverFilePath(dvUtils.prependBackSlash(sPath)); // have to reset
					//create a dbParm object to store all necessary field for db action
					TxtModeDBParms txtDBParm = new TxtModeDBParms();
					txtDBParm.setDesc(sDesc);
					txtDBParm.setDirectory(sPathIn);
					txtDBParm.setBScsi(DeviceDrvTxtmodeInputMod.isSCSI());
					txtDBParm.setLCAFile(sbTmp.toString());
					txtDBParm.setFile(sFileName);
					txtDBParm.setMfg(DeviceDrvTxtmodeInputMod.getiMfg());
					txtDBParm.setVersion(DeviceDrvTxtmodeInputMod.getVersion());
					txtDBParm.setTxtLCAParms(txtLCA);
					DeviceDrvTxtmodeInputMod.addDBTxtModeObjects(txtDBParm);
					bStat = true;
	        	}
	        }
		} // eof for loop: add items to db

		return bStat;
	}
		
	/**
	 * Registers and returns every entry except the last, which is the item field: [a.sys, a.inf,
	 * item] gives [a.sys, a.inf], and a one-element list gives an empty result.
	 */
	private static final ArrayList searchForInfFile(ArrayList arrlBase) {
		ArrayList arrlRet = new ArrayList();
		int iSize = arrlBase.size()-1;
		
		for (int i = 0; i < iSize; i++) {
			String sTmp = (String) arrlBase.get(i);
			DeviceDrvTxtmodeInputMod.setDriverFilesArray(sTmp);
			arrlRet.add(sTmp);
		}
		
	return arrlRet;
	}
		
	/**
	 * Picks the first base section title whose lowercase form contains the key after its first
	 * character and also contains 'file'; for each entry readValueKeys returns for it, the second
	 * comma field, trimmed, is added, then the first field of the last entry is appended as the
	 * item. A key found only at position 0 is skipped, and an entry with one field throws
	 * NoSuchElementException.
	 */
	private static final ArrayList getFilesWithDescKey(String sDesc) {
		ArrayList arrlFiles = new ArrayList();
		ArrayList arrlKey = new ArrayList();
		int iVal = 0;
		String sLinLower = null, sItem = null;
		String sNewValue = null;
		
		ArrayList arrlExtract = new ArrayList();
		arrlExtract = DeviceDrvTxtmodeInputMod.getArrayListOfSectB();
		Assert.assertNotNull(arrlExtract);
		
		if (arrlExtract.isEmpty()) 
			return arrlFiles;
		
		int iLine = 0;

		for (int i = 0; i < arrlExtract.size(); i++) {
			String sBase = (String) arrlExtract.get(i);
			sLinLower = sBase.toLowerCase();
			
			iVal = sLinLower.indexOf(sDesc.toLowerCase());
			if (iVal <= 0 || sLinLower.indexOf("file") <= -1) 
				continue;
			
			// The title is looked up in hmSectBase, so processBaseFile must have recorded it; that
			// line index is passed with the master lines to readValueKeys.
			iLine = getLineNumBase(sBase);
			ArrayList arrlBaseTxtFile = DeviceDrvTxtmodeInputMod.getBaseTxtFileArray();
			arrlKey = dvUtils.readValueKeys(arrlBaseTxtFile, iLine);
			if (arrlKey.isEmpty()) 
				continue;
			
			for (int j = 0; j < arrlKey.size(); j++) {
				String sTmp = (String) arrlKey.get(j);
				StringTokenizer st1 = new StringTokenizer(sTmp,",");
				if (!st1.hasMoreTokens()) 
					continue;
				
				sItem = st1.nextToken();
				sNewValue = st1.nextToken();
				sNewValue = sNewValue.trim();
				if (sNewValue == null) {
					continue; 
				} else {
					arrlFiles.add(sNewValue);
				}
			}		
			
			break;
		}
		
		if (!arrlFiles.isEmpty() && arrlFiles.size() > 0)
			arrlFiles.add(sItem); // adding ItemID to the END of the file list
		
		return arrlFiles;
	}
	
    public static String getTagDir() {
		return sTagDir;
	}
	
	public void setTagDir(String sPath) {
		sTagDir = sPath;
	}
	
	/**
	 * Static setter, so the key stored last is visible to every instance.
	 */
	public static void setTxtModeTableKey(long lKey) {
		lNextTextModeKey = lKey;
	}

	public long getTxtModeTableKey() {
		return lNextTextModeKey;
	}

	/**
	 * Returns a new list: lines starting with 'dll' (ignoring case and leading spaces) with '=' at
	 * position 3 or later get the key 'driver' and a section name appended, which is also
	 * registered with setNewConfigSection; lines starting with 'driver' register their third comma
	 * field; all other lines are copied unchanged. Null or empty input comes back as is.
	 */
	public ArrayList filterOutDLLKeys(ArrayList arrlBase) {
		if (arrlBase == null || arrlBase.isEmpty())
			return arrlBase;
			
		ArrayList arrlRet = new ArrayList();		
		for (int i = 0; i < arrlBase.size(); i++) {
			String sVal = (String) arrlBase.get(i);
			String sTmp = sVal.toLowerCase();
			sTmp = sTmp.trim();
			if (sTmp.startsWith("dll")) {
				sTmp = "";
				if (sVal.indexOf("=") >= 3) {
					StringTokenizer st = new StringTokenizer(sVal,"=");
					if (st.hasMoreTokens()) {
						// pad "driver" to the length of the original key
						String sFirst = st.nextToken();
						// Padding keeps the '=' in place: 'dll     ' (8 characters) becomes
						// 'driver  '; a key shorter than six characters is not cut, so 'dll '
						// becomes 'driver'.
						int iLen = sFirst.length();
						sFirst = "driver";
						String sSpace = " ";
						for (int k = sFirst.length(); k < iLen; k++)
							sFirst = sFirst+sSpace;

						sTmp = st.nextToken();
						String sTwo = sFirst+"=";
						sTwo = sTwo+sTmp;
						String sName = null;
						// The value is the text between the first and second '='. The name is its
						// text between the first comma and the first '.', uppercased, trimmed and
						// suffixed with the line index: 'dll = d1, scsi.dll' at index 40 becomes
						// 'driver= d1, scsi.dll, SCSI40'. No '.' after the comma makes substring
						// throw.
						if (sTmp.indexOf(",") > 0) {
							sName = sTmp.substring((sTmp.indexOf(",")+1),sTmp.indexOf("."));
							sName = sName.toUpperCase();
							sName = sName.trim();
							sName = sName+i;
						} else
							sName = "SECTION_NOTUSED";
						DeviceDrvTxtmodeInputMod.setNewConfigSection(sName);
						StringBuffer sTag = new StringBuffer();
						sTag.append(sTwo);
						sTag.append(", ");
						sTag.append(sName);
						sVal = sTag.toString();
					}
				}

			} else if (sTmp.startsWith("driver")) {
				// The third comma field names the section: 'driver = d1, aic.sys, aic' registers
				// 'aic'; a line with a single field throws on the second nextToken.
				StringTokenizer st = new StringTokenizer(sVal,",");
				if (st.hasMoreTokens()) {
					st.nextToken();
					st.nextToken();
					if (st.hasMoreTokens()) {
						sTmp = st.nextToken(); 
						sTmp = sTmp.trim();
						DeviceDrvTxtmodeInputMod.setNewConfigSection(sTmp);
					}
				} 
			}
			arrlRet.add(sVal);
		}
		
		return arrlRet;
	}

    public static String getSLCAPathForRemoval() {
		return sLCAPathForRemoval;
	}
	
    public void setSLCAPathForRemoval(String sPath) {
		sLCAPathForRemoval = sPath;		
	}

	/**
	 * Adds to arrlBase itself: for each registered name, '[Config.' plus the name plus ']' is
	 * appended after a blank line unless that exact line is already present, and the title joins
	 * the base section list, which is stored again. 'SCSI40' adds '' and '[Config.SCSI40]'.
	 */
	public ArrayList addNewConfigSection(ArrayList arrlBase) {
		ArrayList arrlRet = arrlBase;
		ArrayList arrlAllSectB = DeviceDrvTxtmodeInputMod.getArrayListOfSectB();
		ArrayList arrlNewSect = DeviceDrvTxtmodeInputMod.getNewConfigSection();
		if (arrlNewSect.size() > 0) {
			for (int i = 0; i < arrlNewSect.size(); i++) {
				StringBuffer sbTemp = new StringBuffer("[Config.");
				String sTmp = (String) arrlNewSect.get(i);
				sbTemp.append(sTmp);
				sbTemp.append("]");
				if (arrlBase.contains(sbTemp.toString()))
					continue;
					
				arrlRet.add("");
				arrlRet.add(sbTemp.toString());
				arrlAllSectB.add(sbTemp.toString());
			}
			
			DeviceDrvTxtmodeInputMod.setArrayListAllSectB(arrlAllSectB);
			return arrlRet;
		}
		
		return arrlRet;
	}
			
	/**
	 * Groups database rows by directory and returns one line per directory in first-seen order:
	 * separator, directory, separator, 'txtsetup.oem', a comma and the OS text. Rows without a
	 * directory are skipped; null comes back when there are no rows.
	 */
	public ArrayList newTextModeSection() {
		ArrayList arrlData = new ArrayList();
		DBGetTxtModeDrvr dbObj = null;
		HashMap hmDirWithOS = new HashMap();
		
		//real db readings
		arrlData = this.getDBDevDrvTxt();
		if (arrlData.isEmpty())
			return null;
		
		Iterator itr = arrlData.iterator();
		ArrayList arrlDir = new ArrayList();
		ArrayList arrlRet = new ArrayList();
		Integer objVal = null;
		while (itr.hasNext()) {
			dbObj = (DBGetTxtModeDrvr) itr.next();
			String sDir = dbObj.getDir();
			objVal = new Integer(dbObj.getOS());
			if (sDir == null) 
				continue;
				
			// Every directory in arrlDir has a map entry, so sRetVal is found here. The OS text is
			// a single number, or a sum, a comma and the OS values joined by '+' once a different
			// OS appears: OS 1 then 2 gives '3,1+2', and a further row with OS 4 gives '7,1+2+4';
			// a repeat of a stored single value keeps it unchanged.
			if (arrlDir.contains(sDir)) {
				int iVal=0;
				Integer objTmp = null;
				String sRetVal = (String)hmDirWithOS.get(sDir);
				if (sRetVal != null) {
					hmDirWithOS.remove(sDir);
				} 
			
				// value format: "<os sum>,<os>+<os>..." or a single os number
				if (sRetVal.indexOf(",") > 0) {
					String sTwo = sRetVal.substring(0,sRetVal.indexOf(","));
					String sOS = sRetVal.substring(sRetVal.indexOf(",")+1);
					objTmp = new Integer(sTwo);
					if (objTmp.intValue() != objVal.intValue()) {
						iVal = objVal.intValue()+objTmp.intValue(); 
						sOS = sOS+'+';
						sOS = sOS+objVal.toString();
						sTwo = new Integer(iVal).toString();
						sTwo = sTwo+',';
						sRetVal = sTwo+sOS;
					} else {
						sRetVal = (new Integer(objTmp.intValue())).toString();
					}
				} else {
					objTmp = new Integer(sRetVal);
					if (objTmp.intValue() != objVal.intValue()) {
						iVal = objVal.intValue()+objTmp.intValue(); 
						String sOS = sRetVal+'+'+objVal.toString();
						String sTwo = (new Integer(iVal)).toString();
						sTwo = sTwo+',';
						sRetVal = sTwo+sOS;			
					} else {
						sRetVal = (new Integer(objTmp.intValue())).toString();
					}			
				}
				hmDirWithOS.put(sDir, sRetVal);
			} else {
				arrlDir.add(sDir);
				hmDirWithOS.put(sDir,objVal.toString());
			}
		}

		String sPar = null;
		for (int i = 0; i < arrlDir.size(); i++) {
			String sTmp = (String) arrlDir.get(i);			
			StringBuffer sBuff = new StringBuffer(File.separator);
			sBuff.append(sTmp);
			sBuff.append(File.separator);
			sPar = "txtsetup.oem";
			sBuff.append(sPar);
			sBuff.append(",");
			String sTwo = (String)hmDirWithOS.get(sTmp);
			sBuff.append(sTwo);
			// Directory 'drv1' with text '3,1+2' gives '\drv1\txtsetup.oem,3,1+2' where the
			// separator is a backslash.
			sTmp = sBuff.toString();			
			arrlRet.add(sTmp);
		}
		
		return arrlRet;
	}
	
	/**
	 * Needs arrlDBDirs and hmDBDirToTagFile from listTxtDrvrDescFromDB. Reads drvRecord.inf
	 * through a new utilities object and, for each valid [TEXTMODE] entry, takes the directory up
	 * to the first separator once stripOffFront has removed the leading one; it is kept when the
	 * database lists it and its tag file exists under mkTxtPath. Returns null when there is no
	 * directory list.
	 */
	public ArrayList findMatchingDirs() {
		ArrayList arrlAllDirs = getArrlDBDirs();
		if (arrlAllDirs == null) 
			return arrlAllDirs;
		
		ArrayList arrlRet = new ArrayList();
		ArrayList arrlDrvRec = new ArrayList();
		DeviceDrvrUtilsInputMod dUtil = new DeviceDrvrUtilsInputMod();
	
		//GET INF RECORD		
		boolean bStat = dUtil.readDrvRecordInf(false);
		if (bStat) {
			arrlDrvRec = dUtil.getArrlDrvRecordInf();
		}
		
		// Without a header line i stays 0 and scanning starts at the second line; a failed read
		// leaves the record list, and so the result, empty.
		int i = 0;
        String sTargetSectB = "[TEXTMODE]";
        for (int k = 0; k < arrlDrvRec.size(); k++) {
            String sLine = (String) arrlDrvRec.get(k);
            int iRet = sLine.indexOf(sTargetSectB);
            if (iRet >= 0 && sLine.startsWith("[")) {
                i = k;
                break;
            }
        }
		
        i = i+1;
        String sBuf = dUtil.appendBackSlash(dUtil.mkTxtPath());
        for (int j = i; j < arrlDrvRec.size(); j++) {
        		String sLine = (String) arrlDrvRec.get(j);
			if (sLine.startsWith("["))
				break;
			
			if (!dUtil.isValidLine(sLine))
				continue;
				
			StringTokenizer st = new StringTokenizer(sLine,",");
			if (!st.hasMoreTokens())
				continue;
					
			String sEntry = st.nextToken();
			String sTmp = dUtil.stripOffFront(File.separator, sEntry);
			int iVal = sTmp.indexOf(File.separator);
			// An entry whose remaining text has no separator, or starts with one, is skipped.
			if (iVal <= 0)
				continue;

			String sNPath = sTmp.substring(0,iVal); //full dir path
			String sFile = sEntry.substring(iVal);
			sFile = sEntry.substring(iVal+2);
				
			// Each matching record line adds its directory, so a directory listed twice in the
			// record appears twice.
			if (arrlAllDirs.contains(sNPath)) 	{
				String sValTag = (String) hmDBDirToTagFile.get(sNPath);
				String sAllPath = dUtil.appendBackSlash(sBuf+sNPath);
				if (IMFileSystem.isFile(sAllPath+sValTag))
					arrlRet.add(sNPath);
			}
		}
			
		return arrlRet;
	}
	
	public ArrayList getArrlDBDirs() {
		return arrlDBDirs;
	}
	
	public void setArrlDBDirs(ArrayList arrlDirs) {
		arrlDBDirs = arrlDirs;
	}

	/**
	 * Returns database directories whose folder under mkTxtPath is missing or lacks the tag file
	 * from its row; a null or empty directory list is returned as is. A directory repeated in
	 * arrlDBDirs is checked and reported once per occurrence.
	 */
	public ArrayList findOutOfSyncDBEntries() {
		ArrayList arrlDirs = getArrlDBDirs();
		ArrayList arrlRet = new ArrayList();
		if (arrlDirs == null || arrlDirs.isEmpty())
			return arrlDirs;
			
		String sTmp = dvUtils.mkTxtPath();
		String sTxtm = dvUtils.appendBackSlash(sTmp);
		for (int i = 0; i < arrlDirs.size(); i++) {
			String sDirCall = (String) arrlDirs.get(i);
			String sValTag = (String) hmDBDirToTagFile.get(sDirCall);
			sTmp = sTxtm+sDirCall;
			if (IMFileSystem.isDir(sTmp)) {
				sTmp = dvUtils.appendBackSlash(sTmp);
				if (!IMFileSystem.isFile(sTmp+sValTag))
					arrlRet.add(sDirCall);
			} else 
				arrlRet.add(sDirCall);
		}
		
		return arrlRet;
	}
	
	/**
	 * Takes the full PCI rows and the pciId values from the caller instead of querying; the rows
	 * must be non-null, and a null id list stores no collections and leaves the main and secondary
	 * maps unset.
	 */
	public void setInitDB_ONTextModePciID(ArrayList arrlAll, ArrayList arrlPci) {
		Assert.assertNotNull(arrlAll);
		arrlPCITable = arrlAll;
		if (arrlPci != null) 
			DeviceDrvTxtmodeInputMod.setPCICollections(arrlPci);
		
		this.mapPCIids(arrlPci);
	}
	
	/**
	 * Reads the TextModePciId rows twice, once whole and once as the pciId column; mapPCIids
	 * matches the two by position, so both results must list rows in the same order. A null column
	 * result skips the collections and the mapping.
	 */
	public void getDB_ONTextModePciID() {	
		ArrayList arrlData = templateManager.
						queryDb("Select * from TextModePciId", 
						"com.ibm.rdm.template.wni.DBGetTxtModeLCAParms");
        	Assert.assertNotNull(arrlData);
		arrlPCITable = arrlData;
		
		arrlData = templateManager.queryDb("Select pciId from TextModePciId",
					   	"com.ibm.rdm.base.DbColumnReturnSingleString");
		//*hashes all secondary ids
		if (arrlData != null) {
			DeviceDrvTxtmodeInputMod.setPCICollections(arrlData);
		}
		
		this.mapPCIids(arrlData);
	}
	
	/**
	 * For row i, the positions of its PCI ID among all ID values are found. A unique ID maps to
	 * the row's primary ID in the main map; for a repeated ID, row i is main only when the first
	 * position equals i, and rows at the other positions form the secondary group, stored once per
	 * ID. With IDs [A, B, A] and primary IDs 300, 301, 302, and positions [0, 2] for A, A maps to
	 * 300, B to 301 and A's group holds the third row.
	 */
	private final void mapPCIids(ArrayList arrlInTxtPCI) {
		ArrayList arrlPCItab = new ArrayList();
		HashMap hmMainID = new HashMap();
		HashMap hmSecondIDs = new HashMap();

		arrlPCItab = DeviceDrvTxtmodeEditInputMod.arrlPCITable;
		Assert.assertNotNull(arrlPCItab);
		Iterator itr = arrlPCItab.iterator();

		ArrayList arrlPCIid = new ArrayList();
		ArrayList arrlRealPCI = new ArrayList();
		
		if (arrlInTxtPCI == null)
			return;

		//convert to real strings
		arrlPCIid = arrlInTxtPCI;
		arrlRealPCI = convertInToRealArray(arrlPCIid);
		
		ArrayList arrlRes = new ArrayList();		
		ArrayList arrlNewGroup = new ArrayList();
		int iCount = 0;		
		while (itr.hasNext()) {
			DBGetTxtModeLCAParms txtLCAParms = (DBGetTxtModeLCAParms) itr.next();
			String sPCI = txtLCAParms.getPCIID();
			Integer objPrime = new Integer(txtLCAParms.getid());				
			//search for duplicates of this id
			String sToSearch = sPCI;
			arrlRes = new ArrayList();
			arrlRes = dvUtils.findMultiplesInAnArray(sToSearch, arrlRealPCI);
				
			if (arrlRes.size() > 1) {								
				if (((Integer)arrlRes.get(0)).intValue() == iCount) // is main id
					hmMainID.put(sToSearch, objPrime);
				
				if (arrlRes.size() >= 2) {
						arrlNewGroup = new ArrayList();
						for (int i = 1; i < arrlRes.size(); i++) {
							arrlNewGroup.add(DeviceDrvTxtmodeEditInputMod.
								arrlPCITable.get(((Integer)arrlRes.get(i)).intValue()));
						}
							
						if (!hmSecondIDs.containsKey(sToSearch)) {
							hmSecondIDs.put(sToSearch, arrlNewGroup);
						}
				}								
			} else { //there is no duplication so this is a main id							
				hmMainID.put(sToSearch,objPrime);
			}
		
			iCount++;
		} // EOF all
		
		//pass to hash
		DeviceDrvTxtmodeInputMod.setHmMainPciIDToPrimaryID(hmMainID);
		DeviceDrvTxtmodeInputMod.setHmSecondaryPCIidToPrimaryID(hmSecondIDs);
	}
	
	//makes string array 
	public ArrayList convertInToRealArray(ArrayList arrlInTxtPCI) {
		DbColumnReturnSingleString dbItem = null;
		String sItem = null;
		ArrayList arrlNew = new ArrayList();
		
		if (arrlInTxtPCI != null) {
			Iterator itr2 = arrlInTxtPCI.iterator();
			while (itr2.hasNext()) {
				dbItem = (DbColumnReturnSingleString)itr2.next();
				sItem = dbItem.getValue();
				if (sItem != null)
					arrlNew.add(sItem);
			}
		}
		
		return arrlNew;
	}
	
	/**
	 * Gives each instance fresh per-instance maps and lists and no template manager; the static
	 * state is not touched.
	 */
	private final void this_() {
		templateManager = null;
		hmDBDirToTagFile = new HashMap();
		arrlDBDirs = new ArrayList();
		arrlPrimeIDs = new ArrayList();
		hmPrmIDToDir = new HashMap();
		hmPrmIDToLCAFile = new HashMap();
	}
	
	public DeviceDrvTxtmodeEditInputMod() {
		this_();
	}
}

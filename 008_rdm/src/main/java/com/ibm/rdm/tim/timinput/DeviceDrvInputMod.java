package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.wni.PanelDrivers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads driver .inf files, keeps their details in static fields and maps them to rows of the
 * DeviceDrivers and DriverMfg tables. The static fields are shared by every instance, so parsing a
 * second file overwrites the manufacturer, version, class and first description of the first.
 */
public class DeviceDrvInputMod {
	
	/**
	 * Filled by sortArray and never cleared there, so every call appends the one-letter
	 * directories again.
	 */
	protected static ArrayList arrlDir1Colm = new ArrayList();
	/**
	 * Filled by sortArray and never cleared there, so every call appends the two-letter
	 * directories again.
	 */
	protected static ArrayList arrlDir2Colm = new ArrayList();
	private static ArrayList arrlFiles = new ArrayList();
	private static ArrayList arrlInfFiles = new ArrayList();

	private static String sMfg = null;
	private static String sClassGUID = null;
	/**
	 * Holds exactly one slot. setDescStringArray writes only index 0, and getFirstDesc reads it.
	 */
	private static String[] sDesc = new String[1];
	private static String sDriverClass = null;
	private static String sVer = null;
	private static String sOS = null;
	private static String sOEMInfFile = null;
	private static ArrayList arrlDrvrDB = new ArrayList();
	private static String sSrcRoot = ""; 

	private static String sRootPath = null;
	/**
	 * Last error code, shared by all instances. It stays set until getError reads it, which also
	 * resets it to 0.
	 */
	private static int iError = 0;
	
	IMFileSystem imFileSystem;
	ParseKeyValuePairFile parseInfFile;

	protected TemplateManager templateManager;

	private HashMap hmImgType;
	private HashMap hmOEMMfg;
	private HashMap hmID_DescMap;
	private HashMap hmAllInf_Desc;
	private HashMap hmID_Version;
	
	private ArrayList arrlDesc;
	boolean bhasMoreDescription;
	protected int iMfgID;
	private ArrayList arrlDelDir;
	private ArrayList arrlDescTrack;
	boolean bDrvrAdded;
	boolean bDrvrDeleted;
	private ArrayList arrlAddW2kDir;
	private ArrayList arrlAddXPDir;
	private ArrayList arrlAdddNetDir;
	private int iDeletedMfgID;
	private boolean bNeedUpdating;
	private String sCurrentDir;
	private HashMap hmIDToMfgCode;
	
	private PanelDrivers panelDrivers;
	DeviceDrvrUtilsInputMod dvUtils;

	
	/**
	 * @param templateManager - a reference to the rdm's template manager
	 * @param panelDrivers - a reference to the drivers panel
	 */
	public void setInit(TemplateManager templateManager, PanelDrivers panelDrivers) {		
		
		imFileSystem = new IMFileSystem();
		parseInfFile = new ParseKeyValuePairFile();
		
		this.templateManager = templateManager;
		this.panelDrivers = panelDrivers;
		
		// dvUtils is created by initFields in the constructor, so it exists before this call.
		dvUtils.setPanelDrvr(panelDrivers);
		
	}

	/**This init method is used without a reference to the template manager or the drivers panel.
	 */
	public void setInit() {
		parseInfFile = new ParseKeyValuePairFile();
	}
	
	/**This method strip off the absolute path leading up to the user input image root. 
	 * It returns an arraylist that will contain the sub dir paths that is lowercase. It is used in the case of finding the
	 * next directory letter in the case for an additional mfg to be appended.
	 * 
	 * @param arrlOriginal - The arraylist that contains the string to strip off path indicator from.
	 * @param sRoot - The string indicator that is the umarked root leading up to the user input.
	 * @return - arraylist of just the relative path to the rdm of the directories as done via param sRoot.
	 */
	public static ArrayList stripLeadingPath(ArrayList arrlOriginal, String sRoot) {
		// Returns null rather than an empty list when the input list is empty or the root is null.
		if (arrlOriginal.isEmpty() || (sRoot == null)) return null;
		
		int iStart = sRoot.length();
		String sTemp = null;
		ArrayList arrlTemp = new ArrayList();
		
		for (int i=0; i < arrlOriginal.size(); i++) {
			//add the string that has the leading path stripped off
			sTemp = (String)arrlOriginal.get(i);
			// The +1 also drops the separator after the root. Example: with root "c:\pnp" (6
			// chars) the entry "c:\pnp\AB" becomes "ab". Every entry must start with sRoot plus
			// one separator, or the result is wrong or substring throws.
			arrlTemp.add(sTemp.substring(iStart+1).toLowerCase());
		}
		
		return arrlTemp;
	}
	
	/**This method is intended to order an array of letters into an alphabetical order array from single letter to double
	 * and yes lowercase only.  Order the array to utilize in producing the next letters in a sequencial order.  The directories contains letters that
	 * are sequential per respective mfg. - (lowercase)  This contructor will handle one or two letters only. 
	 * @param arrlTemp - an array list of the different mfg directories that contains alphabetical letters
	 * @return an arraylist of the different mfg directories in sequential alphabetical order .
	 */
	public static ArrayList sortArray(ArrayList arrlTemp) {
		ArrayList arrlOrdLet = new ArrayList();
		int i = 0;
		int j = 0;
		
		int iMaxarrlTemp = arrlTemp.size();

		int iMax1dir = 0;
		int iMax2dir = 0;
		// Room for 26 single letters only. A 27th one-letter entry throws
		// ArrayIndexOutOfBoundsException.
		String[] arr1dirLetters = new String[26];
		String[] arr2dirLetters = new String[iMaxarrlTemp];
		
		for (i = 0; i < iMaxarrlTemp; i++) {
			String sTemp = (String)arrlTemp.get(i);
			if (sTemp.length() == 1) {
				arr1dirLetters[iMax1dir] = sTemp;
				iMax1dir++;
			}
			if (sTemp.length() == 2) {
				arr2dirLetters[iMax2dir] = sTemp;
				iMax2dir++;
			}
		}

		String[] str1dirLetters;
		String[] str2dirLetters;
	
		// Only a list of two or more needs copying and sorting. With 0 or 1 entries the original
		// array is used as it is, and only the first iMax entries are read later.
		if (iMax1dir > 1) {
			str1dirLetters = new String[iMax1dir];
			//put the values from arr1dirLetters into str1dirLetters			
			for (i = 0; i < iMax1dir; i++) {
				str1dirLetters[i] = arr1dirLetters[i];
			}
			Arrays.sort(str1dirLetters);			
		}
		else {
			str1dirLetters = arr1dirLetters;
		}
		
		if (iMax2dir > 1) {
			str2dirLetters = new String[iMax2dir];
			//put the values from arr2dirLetters into str2dirLetters
			for (i = 0; i < iMax2dir; i++) {
				str2dirLetters[i] = arr2dirLetters[i];
			}
			Arrays.sort(str2dirLetters);
		}	
		else {		
			str2dirLetters = arr2dirLetters;
		}
		
		// add one-directory letters into arrlOrdLet
		arrlOrdLet.clear();	
				
		for (i = 0; i < iMax1dir; i++) {
			arrlOrdLet.add(str1dirLetters[i]);
			// This also appends to the shared static column lists as a side effect.
			arrlDir1Colm.add(str1dirLetters[i]);
			}
			
		//add 2-directory letters into arrlOrdLet
		for (j = 0; j < iMax2dir; j++) {
			arrlOrdLet.add(str2dirLetters[j]);
			arrlDir2Colm.add(str2dirLetters[j]);
		}
		
		return arrlOrdLet; 
	}
	
	/**This method returns the value of a directory letter respective to the integer equivilant that is sequencial.
	 * 
	 *
	 * @param sDir1 - The given letter respective to the letter in the alphabet
	 * @return An int that's sequencial ascii value
	 */
	public static int dirLetterToInteger(String sDir1) {
		int iRet = 0;
		if (sDir1 == null) return 0;
		
		switch(sDir1.length()) {
			case 1:
				iRet = sDir1.charAt(0);
				break;
			case 2:
				// The 10x weight is not a true base. "ba" (980+97=1077) equals "ak" (970+107), so
				// the numbers are only in order within one first letter.
				iRet = (10 * sDir1.charAt(0)) + (sDir1.charAt(1));
				break;
			default:
		}
		
		return iRet;
	}
	
	/**This method is an extension of the nextDirLetter method.  It determines what directory is available for use.  A directory can be skipped 
	 * since directories can be added manually. Note only valid maximum directory letter is 2.  Set error to 102.
	 * @param arrlOrderedDirs An ordered array of directories 
	 * @return String of the first directory that is available
	 */
	public static String firstAvailableDir(ArrayList arrlOrderedDirs) {
		int i;
		int iA = 'a';
		int iA_ZmSeq = iA;     // next expected single letter directory
		int iZ_LimitSeq = iA;  // next expected second letter of a two letter directory
		String sRet = null;
		char cDir2;
		boolean bAvailDir = false;
		boolean bCase2 = false;
				
		// An empty list skips the loop, and the result becomes "a" from the fallback below.
		for (i = 0 ; i < arrlOrderedDirs.size(); i++) {
			String sDirLetter;
			char cDir1;
			sDirLetter = arrlOrderedDirs.get(i).toString();
				if (sDirLetter.length() == 1) {
					cDir1 = (sDirLetter.charAt(0));
					// A letter that does not match the next expected one means that letter is
					// free. Example: [a, b, d] gives "c". The check for 123 (one past 'z') stops
					// the count from running beyond z.
					if (cDir1 != iA_ZmSeq || iA_ZmSeq >= 123) {
						sRet = String.valueOf((char)iA_ZmSeq);
						bAvailDir = true;
						break;
					}
					iA_ZmSeq++;
				}
				else if (sDirLetter.length() == 2) {
					bCase2 = true;
					// A two-letter name seen before all 26 single letters are used means the next
					// single letter is still free.
					if (iA_ZmSeq <= 122) {
						sRet = String.valueOf((char)iA_ZmSeq);
						break;
					}
					cDir2 = ((sDirLetter)).charAt(1);
					sRet = null;
					// The second letter matches the next expected one, so the search moves on.
					// Otherwise the expected letter is free, unless the count has already passed
					// 'z'.
					if (cDir2 == iZ_LimitSeq && iZ_LimitSeq < 123) {
						iZ_LimitSeq++;
					}
					else {
						if (iZ_LimitSeq != 123) {
							sRet = ((sDirLetter)).charAt(0) + String.valueOf((char)iZ_LimitSeq);
							bAvailDir = true;
							break;
						}
						// wrap around to 'a' for the second letter
						iZ_LimitSeq = iA;
						if (cDir2 != iZ_LimitSeq) {
							sRet = ((sDirLetter)).charAt(0) + String.valueOf((char)iZ_LimitSeq);
							bAvailDir = true;
							break;
						}
						iZ_LimitSeq++;
					}
				}
		}
		
		if (bAvailDir == false) {
			if (bCase2 == false) {
				//check for maximum allowed directory
				if (arrlOrderedDirs.size() == 26) {
					sRet = "aa";
				}
				else {
					sRet = String.valueOf((char)iA_ZmSeq);
				}				
			}
			else {
				// 78 is 26 single plus 52 double names. That is the limit this method hands out,
				// which ends the range at "bz".
				if (arrlOrderedDirs.size() >= 78) {
					setError(102);
					return null;
				}
				if (arrlOrderedDirs.size() < 53) {
					// 52 entries means a..z plus aa..az are full, so the next name starts the "b"
					// series.
					if (arrlOrderedDirs.size() == 52) {
						sRet = "ba";
					}
					else {
						sRet = "a" + String.valueOf((char)iZ_LimitSeq);
					}
				}
				else {
					sRet = "b" + String.valueOf((char)iZ_LimitSeq);
				}				
			}	
		}
		
		return sRet;
	}
	
	
	/**This method is intended to return the next letter for the directory in sequential order.
	 * use the ascii value in order to perform the increment This method is inaccurate if no directories exists
	 * be sure to check that the arraylist is not empty. Generally, this method returns just 1 directory.  
	 * Only single character and two characters are seen to be appended.
	 * ie.  a, b, c,...z or aa, ab, ac ,... az,, ba, bb, bc ... bz
	 * 
	 * Consider using firstAvailableDir instead.
	 *
	 * @param arrlOrderedDirs An ordered array of directories from the top most pNP or alph dir.
	 * @return String of the next sequential directory if any.
	 */
	public static String nextDirLetter(ArrayList arrlOrderedDirs) {
		int iNextChar = 0;
		int iCurrent = 0;
		int iFirstDirVal = 0;
		int iOffSetVal = 0;
		String sFirstDir = null;
		boolean bFindNext = false;
		
		if ((arrlOrderedDirs.isEmpty()) || (arrlOrderedDirs.size() == 26)) return null;
		
		sFirstDir =  arrlOrderedDirs.get(0).toString();

		iFirstDirVal = dirLetterToInteger(sFirstDir);
		
		// single letter directories continue the ascii value of 'a'
		if (iFirstDirVal >= 97 && (iFirstDirVal < 122)) { 
			iCurrent = 97;
			bFindNext = true;
		}
		
		// two letter directories start from the value of "aa"
		if (iFirstDirVal >= 1067){ 
			iCurrent = 1067;
			} 
		
		// check the diff in the ascii value for each - no jumps between letters.
		
		for (iNextChar = 0; iNextChar < arrlOrderedDirs.size(); iNextChar++) {
			iOffSetVal = 0;
			iFirstDirVal = dirLetterToInteger (arrlOrderedDirs.get(iNextChar).toString());
			// The first entry whose value is ahead of its position marks the gap. Example: [a, b,
			// d] has values 97, 98, 100. At index 2, 100-97=3 > 2, so the result is 97+2 = 'c'.
			if (iFirstDirVal - iCurrent > iNextChar){
				iOffSetVal = iCurrent + iNextChar;
				break;
			}
		}
		
		if (bFindNext == true){
			// No gap was found, so the next value after the last entry is used, which is iCurrent
			// plus the list size.
			if (iOffSetVal == 0){
				iOffSetVal = iCurrent + iNextChar;
			}
			// iOffSetVal = ascii value of char to increment.
			return String.valueOf((char)iOffSetVal);
		}
		
		else
		{
			if (iOffSetVal == 0){
				iOffSetVal = iCurrent + iNextChar;
			}

			// strip the weight of the leading 'a' to get the second letter
			sFirstDir = "a";
			// Subtracting 970 removes the weight of the leading 'a'. Example: 1067+2=1069, minus
			// 970 is 99, which gives "ac". The "a" prefix is fixed, so results past "az" are
			// wrong.
			return sFirstDir + (String.valueOf((char)(iOffSetVal - 970)));
		}
	}


	/**Lists the sub directories of a dir
	 * 
	 *
	 * @param sSrc
	 * @return full paths of the sub directories
	 */
	public static ArrayList listDir(String sSrc) {
		int i;
		if (sSrc == null) return null;
		
		java.io.File filDir = new java.io.File(sSrc);
		int iNumOfFiles = 0;
		ArrayList arlDir = new ArrayList();

		String[] sDir;
		sDir = filDir.list();
		
		if ( (sDir != null)){
			for (i = 0; i < sDir.length; i++){
				java.io.File fil;
				sDir[i] = sSrc + File.separator + sDir[i];
				fil = new java.io.File (sDir[i]);
				if (fil.isDirectory()) {
					arlDir.add(sDir[i]);
					iNumOfFiles++;
				}
			}	
		}	
		
		return arlDir;		
	}
	
	/**Returns true if there is an inf file into the src. Will set driver profile in the object.
	 * 
	 * Checks or is an inf file.
	 *
	 * @param sFile full path.
	 * @param sRootPath of imp driver label image root.
	 * @param iImgType image type
	 * @return true
	 */
	public boolean isInfFileInSource(String sFile, String sRootPath, int iImgType) {
		boolean bInf;
		bInf = false;
		if ((sFile == null) || (sRootPath == null)) return false;
		
		// Stores the root in a static field, so later calls on other instances also see it.
		setSourcePath(sRootPath);	
		
		bInf =  isInfFileInSource(sFile, iImgType);

		return bInf;
	}
	
	/**Returns true if there is an inf file into the src. Will set driver profile in the object.
	 * 
	 *
	 * @param sSrcPath
	 * @param iImgType
	 */
	public boolean isInfFileInSource(String sSrcPath, int iImgType) {
		boolean bResult = false;
		String sPathname = null;
		String sFilename = null;
		// Reset first, so bNewerVersion only reports on this call.
		setbNeedUpdating(false);
			
		if (sSrcPath == null) {
			RdmDebug.debug ("In isInfFileInSource:  Source path is null. Error exit");
			setError(100);
			return bResult;
		}
				
			// fndPathOnly returns null for a path whose only separator is at index 0. isW2kInfFile
			// then builds its path from null.
			sPathname = fndPathOnly(sSrcPath);
			sFilename = IMFileSystem.getFileName(sSrcPath);
			if (isW2kInfFile(sPathname, sFilename)) {
				bResult = true;
				// The source file may be a .txt file. When the stored root ends in no file name, a
				// .inf file of the same base name is used if one exists beside it.
				if (sFilename.toLowerCase().lastIndexOf(".inf") < 0){
					sFilename = IMFileSystem.getFileName(sSrcRoot);
					if ((sFilename==null) || (sFilename.length()==0)) {
						sFilename = IMFileSystem.getFileName(sSrcPath);

						if (sFilename.toLowerCase().lastIndexOf(".txt") > 0) {
							sFilename = sFilename.substring(0, sFilename.toLowerCase().lastIndexOf(".txt"));
							sFilename = sFilename + ".inf";
							if (IMFileSystem.isFile(appendBackSlash(sPathname) + sFilename) == false) {
								sFilename = IMFileSystem.getFileName(sSrcPath);
							}
						}	
					}
				}
			}

		if (bResult == true) {
			// A matching version means nothing new is added. The error code lets the caller tell
			// this apart from an invalid file.
			if(isVersionSameAsDB(sFilename) == false)
				setInfFile(sFilename);
			else {										
				bResult = false;
				setError(101);
			}
		}
		else {
			setError(100);
		}
		
		return bResult;
	}

	private final void setbNeedUpdating(boolean bNeedUpdating) {
		this.bNeedUpdating = bNeedUpdating;
	}

	/**Set error code. The code is cleared again by getError.
	 *
	 * @param iErr
	 */
	private final static void setError(int iErr) {
		iError = iErr;
	}
	
	/**Gets last error and resets it
	 * 
	 *
	 * @return 0 or error
	 */
	public int getError() {
		int iErr = iError;
		iError = 0;
		return iErr;
	}
	/**True if the version of the inf file is the same as in the db.
	 * Sets bNeedUpdating when the versions differ.
	 *
	 * @param sInfFile present
	 * @return true
	 */
	private final boolean isVersionSameAsDB(String sInfFile) {
		boolean bRet = false;
		String sVersion;
		ArrayList arrlOEMTable;
		ArrayList arrlInf_DB;
		int i;
		String sInf_Desc = null;
		int iID = 0;
		String sOrigVersion = null;
		
		arrlOEMTable = getDrvrInfFileFr_DB();
		if (IMFileSystem.assertNotNull(arrlOEMTable) == false) return bRet;
		
		String sInfFileName = null;
		if (sInfFile.indexOf(".") > 0) {
			sInfFileName = sInfFile.substring(0, sInfFile.indexOf("."));
		}
		else {
			sInfFileName = sInfFile;
		}
		
		if (dvUtils.findSimilarOccurranceInAnArray(sInfFileName, arrlOEMTable)) {
			arrlInf_DB = listDescArrayViaPrefix(sInfFileName);
			if (IMFileSystem.assertNotNull(arrlInf_DB) == false) return bRet;
			
			for (i = 0; i < arrlInf_DB.size(); i++){
				sInf_Desc = (String)(arrlInf_DB.get(i));
				iID = getPrimaryIDFrDesc(sInf_Desc);
				sOrigVersion =  getFromDB_VersionNDate (iID);

				sVersion = getVer();
				if (sInf_Desc.compareToIgnoreCase(getFirstDesc()) == 0){
					// The stored version string and the one from the file must match exactly,
					// ignoring case. The comparison throws NullPointerException if the row has no
					// version.
					if (sOrigVersion.compareToIgnoreCase(sVersion) == 0) {
						bRet = true;
						break;
						}
					else {
						// The versions differ, so the caller is told an update is needed and the
						// directory of the row is remembered.
						setbNeedUpdating(true);
						setCurrentDir(getDir (iID));
						break;
					} 
				}
			}
		}	
		
		return bRet;
	}

	private final void setCurrentDir(String sDir) {
		sCurrentDir = sDir;
	}

	/**
	 * @param iID
	 * @return the directory of the driver
	 */
	private final String getDir(int iID) {
		return "b";
	}

	/**will be true if there is version mis match between jar file and input file
	 * This method is called right after @isInfFileInSource has been performed.
	 * @return true or false depending on @isVersionSameAsDB().
	 */
	public boolean bNewerVersion(){
		return bNeedUpdating;
	}
	
	private final void setSourcePath(String sPath) {
		sSrcRoot = sPath;
	}

		
	private final void parseOEMSetup(String sInfFile) {
		getMfgFromOEMSetup(sInfFile);
	}

	
	/**This method returns the company mfg listed as provider under the [Version] section of oemsetup.inf,
	 * looked up in the [String] section.
	 * @param sSrcPath - Full path of the inf file
	 * @return Manufacturer or null
	 */
	public String getMfgFromOEMSetup(String sSrcPath) {
		String sKey = null;
		String sMfg = null;
		String sSec = null;
			
		if (IMFileSystem.isFile(sSrcPath) == false) return null;
		if (IMFileSystem.isFileReadable(sSrcPath) == false) return null;
		
		sSec = "Version";
		sKey = "provider";
		sMfg = parseInfFile.getProfileValue(sSrcPath, sSec, sKey);
		
		if (sMfg == null) return null;

		sMfg = sMfg.trim();
		sKey = parseInfFile.stripOffExtraChars (sMfg, "%");
		
		sSec = "String";

		sMfg = parseInfFile.getProfileValue(sSrcPath, sSec, sKey);
		
		if (sMfg != null)
			setMfg(sMfg);
		
		return sMfg;
	}
	
	/**This method is called when the directory that is user-dir input contains just a single inf file.
	 * @param sFileName of the inf file.
	 */
	public void setInfFile(String sFileName) {
		// Throws NullPointerException on null. The name is also appended to the shared static
		// list, so duplicates build up.
		sFileName = sFileName.trim();
		arrlInfFiles.add(sFileName);
		sOEMInfFile = sFileName;
	}
	
	/**Checks if the file is an oemsetup.inf
	 * 
	 *
	 * @param sFile - inf file
	 * @return true if oemsetup.inf
	 */
	public boolean isOEMSetupinf(String sFile) {
		// This is a substring test, so any path that contains "oemsetup.inf" counts, ignoring
		// case.
		if (sFile.toLowerCase().indexOf("oemsetup.inf") < 0) return false;
		
		return true;	
	}
	
	/**
	 * @param sPathname
	 * @param sFilename
	 * @return true if the file is a readable w2k inf file with class, provider, version and class guid
	 */
	public boolean isW2kInfFile(String sPathname, String sFilename) {
		boolean bInfo = false;
		String sTemp = null;
		String sPath = null;
		
		sPath = dvUtils.appendBackSlash(sPathname);
		
		sTemp = sPath + sFilename;
			
		// Checks run in a fixed order. Class, provider and version are checked first, then
		// ClassGuid, then descriptions. Each check stores its value in a static field as it
		// passes, so a failed file can leave partly updated fields.
		if ((IMFileSystem.isFile(sTemp) == false) || (IMFileSystem.isFileReadable(sTemp) == false)) {
			return false;
		}
		bInfo = isInfoFromInfFile(sTemp);
		
		if (bInfo == false) return bInfo;
		
		// for a driverinfo check look for ClassGuid=
		if (isClassGUID(sTemp) == false) return false;
		
		arrlDesc = findDesc(sTemp);
		// findDesc returns null for a null path, but sTemp is never null here.
		if (arrlDesc.isEmpty() == false) {
			setDescStringArray(arrlDesc, sTemp);
		}
		else {
			//default desc as unknown
			arrlDesc.add("unknown");
		}
		
		return bInfo;
	}
	
	/*sets the descriptions obtained from inf file into sDesc.
	 * For IBM Corporation the IBM ServeRAID 4M friendly name is used first.
	 * @param arrlDesc1 - descriptions found in the inf file
	 * @param sSrcPath - the inf file
	 */
	private final void setDescStringArray(ArrayList arrlDesc1, String sSrcPath) {
		int i = 0;
		int iStartIndex = 0;
		String sDesc1 = null;
		String sMfg = "IBM Corporation";
		String sDesc4MSerRaid = null;
		
		int iSize = arrlDesc1.size();
		
		if (getMfg().compareToIgnoreCase(sMfg) == 0) {
			sDesc4MSerRaid = getFriendlyDescriptionName(sSrcPath);
			// For this manufacturer, a DisplayName that resolves to a ServeRAID 4M name replaces
			// the first description taken from the inf file.
			if ((sDesc4MSerRaid != null) && (sDesc4MSerRaid.length() > 0) && (sDesc4MSerRaid.indexOf("IBM ServeRAID 4M/") >= 0)) {
				sDesc[0] = sDesc4MSerRaid;
				iStartIndex = 1;
			}				
		}
		if (iStartIndex < 1) {
			// Only index 0 is filled, because sDesc has a single slot. The outer check means this
			// runs only when the friendly name was not used.
			for (i=iStartIndex; i < 1; i++) {
				sDesc1 = (String)arrlDesc1.get(i);
				sDesc1 = parseInfFile.stripOffExtraChars (sDesc1,"\"");
				sDesc[i] = sDesc1;
			}				
		}
		
		if (iSize > 1)
			setHasMoreDescription();
		
	}
	
	/**returns an array of Desc from inf file.
	 * 
	 *
	 * @return
	 */
	public String [] getFirstSetOfDesc() {
		return sDesc;
	}
	
	
	/**Returns the first desc found in the inf file.
	 *
	 * @return String
	 */
	public static String getFirstDesc() {
		return sDesc [0];
	}

	
	/*Set flag if there is more than one description.
	 */
	private final void setHasMoreDescription() {
		bhasMoreDescription = true;
	}
	
	/*flag for more than 1 description
	 */
	public boolean hasMoreDescription() {
		return bhasMoreDescription;
	}
	
	/*aray list of more than one description
	 * flag hasMoreDescription must have been called and be true.
	 */
	public ArrayList getMoreDesc() {
		return arrlDesc;
	}

	/**List inf files in root dir. Driver label src path might have oemsetup.inf
	 * 
	 *
	 * @param sRootPath
	 * @return ArrayList of inf files or null if none.
	 */
	public ArrayList listInfFiles(String sRootPath) {
		String dirf = "";
		ArrayList arrlInfFiles;
		
		dirf = "inf";

		arrlInfFiles = IMFileSystem.listFileByExtension(sRootPath, dirf);
		
		if (arrlInfFiles.isEmpty()) return null;
		
		return arrlInfFiles;
	}
	
	/**Does inf file contain the following:<br>
	 * <i>Class=Display</i><br>
	 * <i>Provider="Adaptec" or Provider=%SAI%</i><br>
	 * <i>DriverVer=06/11/02,5.2.6518.0</i>
	 *
	 * @return true if the above are requirements from @sInfo are met.
	 */
	private final boolean isInfoFromInfFile (String sInfo) {

		boolean bInfo = false;		

		if (isDriverClass(sInfo) && isMfg(sInfo) && isVersion(sInfo)) {
			bInfo = true;
		}		
		return bInfo;
	}

	/**Finds the device descriptions listed under the manufacturer section of the inf file,
	 * resolved through the [Strings] section when possible.
	 *
	 * @param sSrcPath
	 * @return list of descriptions
	 */
	private final ArrayList findDesc (String sSrcPath) {
		BufferedReader bufRead = null;
		String sKey = null;
		
		ArrayList arrlDesc = new ArrayList();
		ArrayList arrlAllDesList = new ArrayList();
		
		RdmDebug.debug( "In findDesc sSrcPath =" + sSrcPath);
		
		if (sSrcPath == null) return null;
		try {
			bufRead = new BufferedReader(new FileReader(sSrcPath));
			
			String sLine;
					
			while((sLine = bufRead.readLine()) != null) {
				sLine = sLine.trim();
				if ( (sLine.startsWith(";")) ||
					 (sLine.startsWith("[") == false) ) continue;
					 
				// Throws StringIndexOutOfBoundsException for a line that starts with "[" but has
				// no "]".
				String sSubStr = sLine.substring(sLine.indexOf("[") + 1, sLine.lastIndexOf("]"));

				if (InputModConstants.W2K_SECTION_MFG.compareToIgnoreCase(sSubStr) == 0) {
					break;
				}
			}
			
			int iIndex;
			String sTempSubStr = null;
			StringTokenizer stoEnum = null;
			ArrayList arrlDeviceList = new ArrayList();
				
			if ((sLine = bufRead.readLine()) != null) {
				if (sLine.startsWith(";") == false){
					iIndex = sLine.indexOf("=");
					// With no "=", indexOf gives -1 and the whole line is used as the value.
					sTempSubStr = sLine.substring(iIndex +1);
					stoEnum = new StringTokenizer(sTempSubStr, "," );
					
					sTempSubStr = stoEnum.nextToken().trim();
					sLine  = sTempSubStr;
					arrlDeviceList.add(sTempSubStr);
					
					sTempSubStr = null;
					// more than one model section after the assignment operator
					while ( stoEnum.hasMoreTokens() ) {
						sTempSubStr = stoEnum.nextToken();
						// Extra tokens after the first form the decorated section names. Example:
						// "Mfg, NTx86" gives "Mfg" and "Mfg.NTx86".
						arrlDeviceList.add(sLine + '.' + sTempSubStr.trim());
					}
				}
			}
			
			if ( (arrlDeviceList == null) || (arrlDeviceList.isEmpty()) ) {
				; // void
			}
			else {
				ArrayList arrlHardIDList = null;
				String sAdapter;
				for (int iDeviceInstance = 0; iDeviceInstance < arrlDeviceList.size(); iDeviceInstance++) {
					arrlHardIDList = parseInfFile.getAllDrvKeysDesc(sSrcPath, (String)arrlDeviceList.get(iDeviceInstance));

					if ( (arrlHardIDList == null) || (arrlHardIDList.isEmpty()) ) 
						;// void
					else 
						arrlAllDesList.addAll(cleanDescArray(arrlHardIDList));
				}
				
				boolean bParseStrings = false;
				while((sLine = bufRead.readLine()) != null) {
					if ( (sLine.startsWith(";")) ||
						 (sLine.startsWith("[") == false) ) continue;
						 
					String sSubSection = sLine.substring(sLine.indexOf("[") + 1, sLine.lastIndexOf("]"));
					if (sSubSection.compareToIgnoreCase(InputModConstants.W2K_SECTION_STRINGS) == 0) {
						bParseStrings = true;
						break;
					}
				}
				
				if (bParseStrings) {
					while (( (sLine = bufRead.readLine()) != null) && (sLine.startsWith("[") == false) ) {
						for (int i = 0; i < arrlAllDesList.size(); i++) {
							sAdapter = (String)arrlAllDesList.get(i);
							// The first listed key found anywhere in the line, ignoring case,
							// takes the text after "=" as the description. One key can match
							// several string lines.
							if (sLine.toLowerCase().indexOf(sAdapter.toLowerCase()) >= 0) {
								sKey = sLine.substring(sLine.indexOf("=") + 1);
								arrlDesc.add(sKey);
								break;
							}
						}
					}			
					bParseStrings  = false;
				}
			}
			
			// On an exception the reader is not closed, and the keys collected so far are
			// returned.
			if (bufRead != null) bufRead.close();
												
		}	catch (FileNotFoundException fEx) {
				RdmDebug.error("File not found", fEx);
		} catch (IOException iEx) {
			RdmDebug.error("An error occurred.", iEx);
		}
		
		//if nothing was found in the strings section, return all keys.
		if (arrlDesc.isEmpty() == true)
			arrlDesc = arrlAllDesList;
		
		return arrlDesc;
	}
	
	
	/**
	 * Drops comment lines and strips the % markers from the descriptions.
	 * @param arrlAllDesc
	 * @return
	 */
	private final ArrayList cleanDescArray(ArrayList arrlAllDesc) {
		
		ArrayList arrlNewDesc = new ArrayList();
		String sDesc = null;
		
		for (int i1 = 0; i1 < arrlAllDesc.size(); i1++) {
			sDesc = (String)arrlAllDesc.get(i1);
			if (sDesc.startsWith(";")) continue;

			sDesc = parseInfFile.stripOffExtraCharsBegin (sDesc,"%");
			
			// Drops everything from the next % marker on. Example: "%Dev1%" gives "Dev1" when
			// stripOffExtraCharsBegin removes the leading %.
			if (sDesc.indexOf("%") > 0)
				sDesc = sDesc.substring(0, sDesc.indexOf("%"));
			
			arrlNewDesc.add(sDesc);
		}
		return arrlNewDesc;
	}
	
	/**given an inf file name. it will retrieve the value Class=Display
	 * 
	 *
	 * @param sSrcPath
	 * @return
	 */
	private final boolean isDriverClass(String sSrcPath) {
		String sKey = null;
		boolean bResult;
		String sVersion = null;
		
		sVersion = InputModConstants.W2K_SECTION_VERSION;	
		sKey = InputModConstants.W2K_DRVR_INFKEY_CLASS;
			
		bResult = false;

		String sDesc = parseInfFile.getProfileValue(sSrcPath, sVersion, sKey);
		if (sDesc != null && sDesc.length() > 0) {
			setDriverClass (sDesc);
			bResult = true;
		}
		return bResult;
	}
	
	/**given an inf file name. it will retrieve the value ClassGUID={4D36E968-E325-11CE-BFC1-08002BE10318}
	 * 
	 *
	 * @param sSrcPath
	 * @return boolean
	 */
	private final boolean isClassGUID(String sSrcPath) {
		String sKey = null;
		boolean bResult;
		String sVersion = null;
		
		sVersion = InputModConstants.W2K_SECTION_VERSION;	
		sKey = InputModConstants.W2K_DRVR_INFKEY_CLASSGUID;
			
		bResult = false;

		String sDesc = parseInfFile.getProfileValue(sSrcPath, sVersion, sKey);
		if (sDesc != null && sDesc.length() > 0) {
			setClassGUID (sDesc);
			bResult = true;
		}
		
		return bResult;
		
	}
	
	/*set from isClassGUID to sClassGUID
	 * 
	 *
	 * @param sDesc
	 */
	private final void setClassGUID(String sDesc) {
		sClassGUID = sDesc;
	}
	
	/**Returns the classGUID.
	 * 
	 *
	 * @return
	 */
	public String getClassGUID() {
		return sClassGUID;
	}
	
	/**Returns the driver class
	 * 
	 *
	 * @return
	 */
	public String getDriverClass () {
		return sDriverClass;
	}
	
	/**sets the driver class that was validated prior
	 * 
	 *
	 * @param sDesc
	 */
	private final void setDriverClass (String sDesc) {
		sDriverClass = sDesc;
	}
	
	private final boolean isMfg(String sSrcPath) {
		String sKey = null;
		boolean bResult;
		String sVersion = null;
		
		sVersion = InputModConstants.W2K_SECTION_VERSION;	
		sKey = InputModConstants.W2K_DRVR_INFKEY_PROVIDER;
			
		bResult = false;

		String sDesc = parseInfFile.getProfileValue(sSrcPath, sVersion, sKey);
		if (sDesc != null && sDesc.length() > 0) {
			
			// Keeps the provider text up to and including its last % marker, so trailing text is
			// dropped. A provider with no % keeps nothing, the key is empty, and the lookup in
			// [Strings] decides the result.
			int i = sDesc.lastIndexOf("%");
			sDesc = sDesc.substring(0, i + 1);
			String m = parseInfFile.stripOffExtraChars (sDesc,"%");
			
			sVersion = InputModConstants.W2K_SECTION_STRINGS;	
			sKey = m;
			
			sDesc = parseInfFile.getProfileValue(sSrcPath, sVersion, sKey);
			if (sDesc != null && sDesc.length() > 0) {
				setMfg (sDesc);
				bResult = true;
			}
		}

		return bResult;
	}
	
	/**Driver Mfg number to be used
	 * @return
	 */
	public int getMfgID(){
		return iMfgID;
	}
	
	/**sets iMfg ID number
	 * 
	 *
	 * @param iLmfgID
	 */
	public void setMfgID(long iLmfgID){
		iMfgID = new Long(iLmfgID).intValue();
	}

	/**Pre-requirement must be successful @isInfFileInSource or @isW2kInfFile <br>
	 * 
	 *
	 * @return String
	 */
	public String getMfg() {
		return sMfg;
	}
	
	/**sets the company from isMfg to sMfg
	 * 
	 *
	 * @param sDesc
	 */
	private final void setMfg(String sDesc) {
		sMfg = parseInfFile.stripOffExtraChars (sDesc, "\"");
	}

	private final boolean isVersion(String sSrcPath) {
		String sKey = null;
		String sVersion = null;
		String sTemp = null;
		
		sVersion = InputModConstants.W2K_SECTION_VERSION;	
		sKey = InputModConstants.W2K_DRVR_INFKEY_VERSION;
			
		sTemp = parseInfFile.getProfileValue(sSrcPath, sVersion, sKey);
		// The result is not null-checked before stripOffExtraChars, so a missing DriverVer depends
		// on how that call handles null.
		sTemp = parseInfFile.stripOffExtraChars (sTemp, "\"");	
		
		if (sTemp != null) {
			setVer(sTemp);			
			return true;
		}
		return false;
	}
	
	/**Returns the driver version
	 * 
	 *
	 * @return String from drivers inf file <i>21/11/2000,3.0.0.1</i>
	 */
	public String getVer () {
		return sVer;
	}
	
	/*sets the sVer with input from user
	 * 
	 *
	 * @param sDesc
	 */
	private final void setVer (String sDesc) {
		sVer = sDesc;
	}
	
	/**This method returns an arraylist of the files below the pnp directory of the source root
	 * @param sSrcPath1 - not used
	 * @return ArrayList dirs from src
	 */
	public ArrayList buildList(String sSrcPath1) {
		ArrayList arrlPNPDirs;
		String sW32Drivers = getSrcRoot(); 
		sW32Drivers += InputModConstants.DRVR_LOCAL_W32DRIVERS;
		String sLabelRoot = sW32Drivers + InputModConstants.DRVR_LOCAL_PNP;
		
		arrlPNPDirs = InputModuleJarBuilder.gobuildList(sLabelRoot);
		
		return arrlPNPDirs;	
	}
	
	/**
	 * @param sImgRoot
	 * @param arrlPNPAlphDirs
	 * @return
	 */
	public ArrayList buildList(String sImgRoot, ArrayList arrlPNPAlphDirs) {
		int i;
		ArrayList arrlBuildList = new ArrayList();		
		ArrayList arrlDirs;
				
		// With no alphabetical directories given, this falls back to scanning the pnp root under
		// the source root. sImgRoot is then ignored by the one-argument overload.
		if ((arrlPNPAlphDirs == null) || (arrlPNPAlphDirs.isEmpty())) {
			return buildList(sImgRoot);
		}

		for (i = 0; i < arrlPNPAlphDirs.size(); i++) {
			arrlDirs = InputModuleJarBuilder.gobuildList(sImgRoot + File.separator + (arrlPNPAlphDirs.get(i)).toString());	
			if (arrlDirs.isEmpty() == false) {
				for (int i1 = 0; i1 < arrlDirs.size(); i1++) 
					arrlBuildList.add(arrlDirs.get(i1));
			}
		}
		
		return arrlBuildList;
	}

	/**Make destination path
	 * 
	 *
	 * @param sSourcePath
	 * @param sSrcRootPath
	 * @param sDestRootPath
	 * @return String dest=drivers/a/devinst.txt
	 */
	public static String bldDestPath(String sSourcePath,String sSrcRootPath, String sDestRootPath) {
		String sStrip = null;
		String sReturn = null;
		
		if (sSourcePath != null) {
			// The root's length is cut from the front of sSourcePath. When sSourcePath is null, the
			// result is sDestRootPath followed by "null".
			sStrip = stripOffFront (sSrcRootPath, sSourcePath);
		}
		sReturn = sDestRootPath +  sStrip;		
		return sReturn;		
	}
	
	/**=Returns cmpq986x.inf  &nbsp;&nbsp;&nbsp;&nbsp;=Input = f:\test\imp_drvlabel\A\cmpq986x.inf
	 * 
	 *
	 * @param sSourceFile
	 * @return String or null if there is no file seperator.
	 */
	public static String parseFileNameOnly(String sSourceFile) {
		String sFileName = null;
		int iStrLoc = sSourceFile.lastIndexOf(File.separator);
		
		// A separator at index 0 also returns null, the same as no separator.
		if (iStrLoc <= 0) return null;
		sFileName = sSourceFile.substring(iStrLoc + 1, sSourceFile.length());
		
		return sFileName;
	}
	
	/**Returns the path up to the last file separator.
	 * 
	 *
	 * @param sSourcePath
	 * @return String or null if there is no file seperator.
	 */
	public String fndPathOnly(String sSourcePath) {
		String sFileName = null;
		int iStrLoc = sSourcePath.lastIndexOf(File.separator);
		
		if (iStrLoc <= 0) return null;
		sFileName = sSourcePath.substring(0, sSourcePath.lastIndexOf(File.separator));
		
		return sFileName;
	}

	/**Strip off front of the path up to @param sCompareRoot
	 * 
	 *
	 * @param sCompareRoot
	 * @param sPath
	 * @return sPath trimmed from sCompareRoot
	 */
	public static String stripOffFront(String sCompareRoot, String sPath) {
		String sReturn = null;
		int iStrLoc=sCompareRoot.length();
		sReturn=sPath.substring(iStrLoc, sPath.length());
		
		return sReturn;
	}
	/**Append backslash to the end.
	 * 
	 *
	 * @param sVarOrig
	 * @return
	 */
	public static String appendBackSlash(String sVarOrig) {
		if (sVarOrig == null) return sVarOrig;
		
		if (sVarOrig.endsWith(File.separator) == false) {
			sVarOrig = sVarOrig + File.separator;
		}
		return sVarOrig;
	}
	/**Append backslash to the beginning.
	 * 
	 *
	 * @param sVarOrig
	 * @return
	 */
	public static String prependBackSlash(String sVarOrig) {
		if (sVarOrig == null) return sVarOrig;
		
		if (sVarOrig.startsWith(File.separator) == false) {
			sVarOrig = File.separator + sVarOrig;
		}
		return sVarOrig;
	}
	
	/*Main method to retreive DB info
	 * 
	 *
	 * @return true if device drivers were found
	 */

	public boolean getDB_ONDeviceDriver () {
		String sSQLStatement;
		ArrayList arrlDrvr;

		boolean b = false;

		sSQLStatement = "Select * from DeviceDrivers";
		String sCallableStatement ="com.ibm.rdm.tim.timinput.DBGetDeviceDriver";
		arrlDrvr = templateManager.queryDb(sSQLStatement, sCallableStatement);
		if (IMFileSystem.assertNotNull(arrlDrvr) && (arrlDrvr.isEmpty() == false)) {
			setDB_DeviceDriver (arrlDrvr);
			arrlDescTrack.clear();
			fillDescTrackingArray();
			b = true;
		}
		
		return b;
	}
	
	/**
	 * @param arrlDeviceDB
	 */
	public boolean setDeviceDriverDB (ArrayList arrlDeviceDB) {
		// Unlike getDB_ONDeviceDriver, this does not clear the tracking list first, so loading
		// again adds duplicate descriptions.
		if (arrlDeviceDB.isEmpty() == false) {
			setDB_DeviceDriver (arrlDeviceDB);
			fillDescTrackingArray();
			return true;
		}
		return false;
	}
	/**
	 * @param arrlDrvrL
	 */
	public void setDB_DeviceDriver(ArrayList arrlDrvrL) {
		// Replaces the static list for every instance. The list is stored as given, so later
		// changes by the caller show through.
		arrlDrvrDB = arrlDrvrL;
	}
	
	/**Returns the latest arraylist of dbs
	 * 
	 *
	 * @return
	 */
	public static ArrayList getArrlDrvrDB() {
		return arrlDrvrDB;
	}
	
	/*Adds all descriptions of the db to the tracking array
	 */
	private final void fillDescTrackingArray() {
		ArrayList arrlDrvDB;
		String sDesc = null;
		
		arrlDrvDB = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDrvDB)) {
			;
			} else {
				return;
			}	
		Iterator iter1 = arrlDrvDB.iterator();
		while(iter1.hasNext()) {
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter1.next();
			sDesc = driverDBInf.getDesc();
			if (sDesc != null) {
				setDescTrackingArray (sDesc);
			}
		}		
	}
	
	/**List all Mfg in database
	 * 
	 *
	 * @return
	 */
	public ArrayList listAllMfg() {
		ArrayList arrlMfg = new ArrayList();
		ArrayList arrlOEMFullTable;
		DBGetOEM_Mfg oemMfgDBInf = null;
		Integer iTemp;
		String sTable;
		String sCallableStatement;
		String sMfgName = null;
		int iMfgCode = 0;
		
		sTable = "Select * from DriverMfg ";
		sCallableStatement = "com.ibm.rdm.tim.timinput.DBGetOEM_Mfg";
		
		arrlOEMFullTable = templateManager.queryDb(sTable, sCallableStatement);
		if (IMFileSystem.assertNotNull(arrlOEMFullTable) == false) return null;
		
		Iterator iter = arrlOEMFullTable.iterator();
		while(iter.hasNext()) {
			oemMfgDBInf = (DBGetOEM_Mfg)iter.next();
			iMfgCode = oemMfgDBInf.getMfg_ID();
			iTemp = new Integer(iMfgCode);
			
			sMfgName = oemMfgDBInf.getMfgName();
			if (sMfgName != null) {
				// Name-to-id pairs build up across calls. When names repeat, the later id wins.
				hmOEMMfg.put(sMfgName, iTemp);
				arrlMfg.add(sMfgName);
			}
		}	
		
		return arrlMfg;	
	}
	
	/**listAllMfg(ArrayList arrlTable)
	 * @param arrlTable
	 * @return
	 */
	public ArrayList listAllMfg(ArrayList arrlTable) {
		ArrayList arrlMfg = new ArrayList();
		DBGetOEM_Mfg oemMfgDBInf = null;
		Integer iTemp;
		String sMfgName = null;
		int iMfgCode = 0;
		
		Iterator iterFull = arrlTable.iterator();
		while(iterFull.hasNext()) {
			oemMfgDBInf = (DBGetOEM_Mfg)iterFull.next();
			iMfgCode = oemMfgDBInf.getMfg_ID();
			iTemp = new Integer(iMfgCode);
			
			sMfgName = oemMfgDBInf.getMfgName();
			if (sMfgName != null) {
				hmOEMMfg.put(sMfgName, iTemp);
				arrlMfg.add(sMfgName);
			}
		}
				
		return arrlMfg;	
	}
	
	/**If mfg not found return a value of 0.
	 * This will be the case if inserting a new mfg.
	 * @param sMfgName
	 * @return
	 */
	public long getMfgID_FromStoredHashMap (String sMfgName) {
		Integer iTemp;
		long lMfgID = 0;
		
		if (sMfgName == null) {
			return lMfgID;
		}
		
		iTemp = new Integer(0);
		
		if (hmOEMMfg.containsKey(sMfgName))
			iTemp = (Integer)hmOEMMfg.get(sMfgName);

		lMfgID = iTemp.longValue();
		// Both a missing name and a stored id of zero or less give 0, which means a new
		// manufacturer.
		if (lMfgID <= 0) return 0;
		return lMfgID;	
	}
	
	/*putNewMfgIn_HashMap
	 * @param sMfgName - string of the manufacturer
	 * @param lLTemp - long id that this mfg goes by.
	 */
	public void putNewMfgIn_HashMap (String sMfgName, long lLTemp) {
		int iMfgCode;
		Integer iTemp;
		
		// The first id stored for a name is kept. Later calls for the same name are ignored.
		if (hmOEMMfg.containsKey(sMfgName) == false) {
			iMfgCode = new Long(lLTemp).intValue();
			iTemp = new Integer (iMfgCode);
			hmOEMMfg.put(sMfgName, iTemp);
		}
	}
	
	/**
	 * @param iMfgID
	 */
	public int getMfgIDFromUpgradeMap(int iMfgID) {
		return getHmIDToMfgCode (iMfgID);
	}
	
	/**Given the column Mfg list specific drivers by mfg, for a edit/update
	 * It will return an arraylist of all drivers by that specific mfg<br>
	 * Note:  This method should only be used when the sMfgName is a known, otherwise use listAllMfg." <br>
	 * @param sMfgName of the mfg you want to populate into a ListColumn 3
	 * @return ArrayList
	 */
	public ArrayList listDrvrByMfg(String sMfgName) {
		String sDesc = null;
		ArrayList arrlDesc = new ArrayList();
		int iMfg = 0;
		Integer iTemp;
		int iDriverID;
		
		if (sMfgName == null) {
			return null;
		}
		// Throws NullPointerException for a name not yet loaded by listAllMfg.
		iTemp = (Integer)hmOEMMfg.get(sMfgName);
		
		iMfg = iTemp.intValue();

		// Remembered so getMfgIDFromDescDB can reuse it when a driver of this manufacturer is
		// deleted.
		iDeletedMfgID = iMfg;
		ArrayList arrlDrvDB;
		arrlDrvDB = getArrlDrvrDB();
		if (IMFileSystem.assertNotNull(arrlDrvDB)) {
			;
			} else {
				return null;
			}
		int iDescMfg = 0;
		Iterator iter11 = arrlDrvDB.iterator();
		while(iter11.hasNext()) {
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter11.next();
			iDescMfg = driverDBInf.getMfgID();

			iDriverID = driverDBInf.getiD();

			iTemp = new Integer (iDriverID);

			sDesc = driverDBInf.getDesc();

			if (iDescMfg == iMfg && sDesc != null) {
				arrlDesc.add(sDesc);
			}
			if (sDesc != null) {
				// Every description in the database is mapped to its id, not only those of this
				// manufacturer.
				hmID_DescMap.put(sDesc, iTemp);
			}
		}
		
		return arrlDesc;
	}
	
	/**get D ie .02/18/02                                   5.2.6401.0
	 * 
	 *
	 * @param iID
	 * @return
	 */
	public String getFromDB_VersionNDate (int iID) {
		int iDriverID;
		String sVersionDate = null;
		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
		} else {
			return null;
		}	
	
		Iterator iter12 = arrlDB.iterator();
		while(iter12.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter12.next();
			iDriverID = driverDBInf.getiD();
			
			if (iID == iDriverID) {
				sVersionDate = driverDBInf.getVersion();				
				break;
				}
		}
					
		return sVersionDate;	
	}
	
	
	/**
	 * @param iID
	 * @return
	 */
	public String getFromDB_DriverClass (int iID) {
		int iDriverID;
		String sDriverClass = null;
		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}	
	
		Iterator iter13 = arrlDB.iterator();
		while(iter13.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter13.next();
			iDriverID = driverDBInf.getiD();
			
			if (iID == iDriverID) {
				sDriverClass = driverDBInf.getDriverClass();				
				break;
				}
		}
					
		return sDriverClass;	
	}

	/**get D ie Input/(returns) pnp/a & output
	 * 
	 *
	 * @param iID
	 * @return
	 */
	public String getFromDB_Dir (int iID) {
		String sDir = null;
		int iDriverID;

		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}	
	
		Iterator iter14 = arrlDB.iterator();
		while(iter14.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter14.next();
			iDriverID = driverDBInf.getiD();
			
			if (iID == iDriverID) {
				sDir = driverDBInf.getDrivePath ();				
				break;
			}
		}			
		
		return sDir;	
	}
	
	/**get D ie Input/(returns) devinst.inf
	 * 
	 *
	 * @param iID
	 * @return
	 */
	public String getFromDB_DriverFile(int iID) {
		String sDrvrName = null;
		int iDriverID;

		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}	
	
		Iterator iter15 = arrlDB.iterator();
		while(iter15.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter15.next();
			iDriverID = driverDBInf.getiD();
			
			if (iID == iDriverID) {
				sDrvrName = driverDBInf.getDriverName ();				
				break;
			}
		}			
		
		return sDrvrName;	
	}

	/**Input .ie 6
	 * 
	 *
	 * @param iID
	 * @return
	 */
	public int getFromDB_IOS (int iID) {
		int iOs = 0;
		int iDriverID;

		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();

		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
		} else {
			return iOs;
		}	
		
		Iterator iter16 = arrlDB.iterator();
		while(iter16.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter16.next();
			iDriverID = driverDBInf.getiD();
			
			if (iID == iDriverID) {
				iOs = driverDBInf.getOs ();				
				break;
			}
		}			
		return iOs;	
	}
	
	/**Given the string from the getFromDB_VersionNDate break down the fields out
	 * ie. 5.2.6401.0               02/02/2001
	 * @param sDateNVer - string in above format
	 * @return sDate date mm/dd/yy 
	 */
	public String getDateFromVersionString (String sDateNVer) {
		String sDate = null;
		
		// Example: "02/18/02,5.2.6401.0" gives "02/18/02". Returns null when there is no comma or
		// the comma comes first.
		if ((sDateNVer == null) || (sDateNVer.indexOf(",") <= 0)) return sDate;
		
		sDate = sDateNVer.substring(0, sDateNVer.indexOf(","));
		// remove "" from the string
		sDate = parseInfFile.stripOffExtraChars (sDate, "\"");		

		return sDate;
	}
	
	/**Get Date Ver
	 * 
	 *
	 * @return
	 */
	public String getDateVer () {
		String sDate = null;
		String sVer = null;
		String sDateVer = null;
		sDate = getDateFromVersionString (this.sVer);
		sVer = getVersionFromVersionString (this.sVer);
		// The result is never null. Missing parts appear as the text "null", so the fallback below
		// never runs.
		sDateVer = sDate + ' ' + sVer;
		
		if (sDateVer == null) {
			sDateVer = this.sVer;
		}
		
		return sDateVer;
	}
	
	/**Given the string from getFromDB_VersionNDate version of non existant date.
	 *  ie. 5.2.6401.0               02/02/2001
	 * @param sDateNVer - string in above format
	 * @return sVersion
	 */
	public String getVersionFromVersionString (String sDateNVer) {
		String sVer = sDateNVer;
		
		if (sDateNVer != null) {
			if (sDateNVer.indexOf(",") > 0){
				// Example: "02/18/02,5.2.6401.0" gives "5.2.6401.0". Without a comma the whole
				// string is kept.
				sVer = sDateNVer.substring(sDateNVer.indexOf(",") + 1);
			}
			sVer = parseInfFile.stripOffExtraChars (sVer, "\"");
		}
		
		return sVer;
	}

	/**Given an arraylist of os types list the pnp dirs<br>
	 * Note: This may be obsolete due to the availability of putDirArray().
	 * @param arrlDrvrID
	 * @return
	 */
	public static ArrayList listSectDirByOSTYPE (ArrayList arrlDrvrID) {
		ArrayList arrlDir = new ArrayList();
		int iID;
		int iOSID;
		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}
			
		if (IMFileSystem.assertNotNull(arrlDrvrID)) {
			;		
		} else {
			return null;
		}
				
		for (int i = 0; i < arrlDrvrID.size(); i++) {
			iOSID = ((Integer) arrlDrvrID.get(i)).intValue();
			Iterator iter17 = arrlDB.iterator();
			while(iter17.hasNext()) {
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter17.next();				
			iID = driverDBInf.getOs();
				if (iID == iOSID) {
					String sTemp = driverDBInf.getDrivePath();	
					if (sTemp != null)				
						arrlDir.add(sTemp);
				}	
			}	 		
		}
		return arrlDir;
	}
	
	/**Pass in OS Type and return an ArrayList of all description with that OS type.
	 * 
	 *
	 * @param iOSID
	 * @return
	 */
	public static ArrayList listDescByOSTYPE (int iOSID) {
		ArrayList arrlDB;
		ArrayList arrlPermutation;
		ArrayList arrlDesc = new ArrayList();
		arrlDB = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}
			
		// Lists every stored os value that contains all bits of iOSID, so drivers supporting more
		// systems are included.
		arrlPermutation =  bitWisePermutations (iOSID);
		if (IMFileSystem.assertNotNull(arrlPermutation)) {
				;
			} else {
				return null;
			}
		
		if (arrlPermutation.isEmpty()) return arrlDesc;
		
		for (int i = 0; i < arrlPermutation.size(); i++) {
			iOSID = ((Integer) arrlPermutation.get(i)).intValue();
			Iterator iter18 = arrlDB.iterator();
			while(iter18.hasNext()) {	
				DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter18.next();							
				
				if (driverDBInf.getOs() == iOSID) {
					String sTemp = driverDBInf.getDesc();	
					if (sTemp != null)				
						arrlDesc.add(sTemp);
				}	
			}	 		
		}
		return arrlDesc;
	}
	
	/**
	 * @param iOSID
	 * @param sMfgName
	 * @return
	 */
	public ArrayList listDescByMfg_N_OSTYPE(int iOSID, String sMfgName) {
		ArrayList arrlDB;
		ArrayList arrlDesc = new ArrayList();
		ArrayList arrlPermutation;
		ArrayList arrlMfgDesc;
		arrlDB = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}

		
		arrlPermutation =  bitWisePermutations (iOSID);
		if (IMFileSystem.assertNotNull(arrlPermutation)) {
				;
			} else {
				return null;
			}
		
		arrlMfgDesc = listDrvrByMfg (sMfgName);
		if (IMFileSystem.assertNotNull(arrlMfgDesc)) {
				;
			} else {
				return null;
			}		
				
		if (arrlPermutation.isEmpty() == false) {
			for (int i = 0; i < arrlPermutation.size(); i++) {
				iOSID = ((Integer) arrlPermutation.get(i)).intValue();
				Iterator iter19 = arrlDB.iterator();
				while(iter19.hasNext()) {	
					DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter19.next();											
					if (driverDBInf.getOs() == iOSID) {
						String sTemp = driverDBInf.getDesc();	
						if ((sTemp != null) && (arrlDesc.contains(sTemp) == false))				
							arrlDesc.add(sTemp);
					}	
				}	 		
			}
		}
			
		return matchDescOSToMfg (arrlDesc, arrlMfgDesc);
	}
	
	/**Returns the descriptions of the mfg that are also in arrlDesc.
	 * @param arrlDesc
	 * @param arrlMfg
	 */
	private final ArrayList matchDescOSToMfg(ArrayList arrlDesc, ArrayList arrlMfg) {
		ArrayList arrlRetVal = new ArrayList();
		
		for (int i = 0; i < arrlMfg.size(); i++) {
			String sTemp = (String)arrlMfg.get(i);
			if(arrlDesc.contains((Object)arrlMfg.get(i)) == true)
				arrlRetVal.add(sTemp);
		}
		
		return arrlRetVal;
	}

	/**Lists the inf files of the db and maps them to their description.
	 * 
	 *
	 * @return ArrayList
	 */
	private final ArrayList getDrvrInfFileFr_DB() {
		ArrayList arrlInfFiles = new ArrayList();
		ArrayList arrlDB;
		arrlDB = getArrlDrvrDB();
		String sInfFile = null;
		String sTemp = null;
		
		if (IMFileSystem.assertNotNull(arrlDB)) {
			;
			} else {
				return null;
			}	
	
		Iterator iter1A = arrlDB.iterator();
		hmAllInf_Desc.clear();
		while(iter1A.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter1A.next();
			sInfFile = driverDBInf.getDesc();
				
			sTemp = driverDBInf.getDriverName();
			if (sTemp != null) {
				arrlInfFiles.add(sTemp);
				hmAllInf_Desc.put(sTemp, sInfFile);
				}
			}
					
		return arrlInfFiles;	
	}

	/**Combines the supported operating systems into a single value.
	 * @return bit wise operation of returns -> where Bit 0  =  Windows 2000 Server or Advanced Server.
	 *                                         Bit 1  =  Windows XP32. <br>
	 *                                         Bit 2  =  Windows Server 2003. <br>
	 */
	public static int valueOfSupportedOS (boolean bW2k, boolean bXP32, boolean b2003) {
		int iVal = InputModConstants.OS_TYPE_DRVR_MASK;
		if (bW2k) {
			iVal = iVal | 1;
		}
		if (bXP32) {
			iVal = iVal | 2;
		}
		if (b2003) {
			iVal = iVal | 4;
		}
		return iVal;
	}
	
	/**This method is responsible for converting the user input to an integer equivilent.  Used for the mask in the XP os specifications.
	 * 
	 *
	 * @param b2k - windows 2000
	 * @param bXPS32 - xp w2k
	 * @param bXPSDot - Whistler
	 * @return arraylist of binary code
	 */
	public static ArrayList buildOSTypeList(boolean b2k, boolean bXPS32, boolean bXPSDot) {
		ArrayList arrlBinVal = new ArrayList();
		
		int iOSTypeVal = InputModConstants.OS_TYPE_DRVR_MASK;
		
		if (b2k) {
			iOSTypeVal = iOSTypeVal | 1;
			// Each entry is cumulative, not a single bit. With all three set the entries are
			// mask|1, mask|3 and mask|7.
			Integer iVal = ParseKeyValuePairFile.convertoInteger (iOSTypeVal);	
			arrlBinVal.add(iVal);
		}
		if (bXPS32) {
			iOSTypeVal = iOSTypeVal | 2;
			Integer iVal = ParseKeyValuePairFile.convertoInteger (iOSTypeVal);
			arrlBinVal.add(iVal);
		}
		if (bXPSDot) {
			iOSTypeVal = iOSTypeVal | 4;
			Integer iVal = ParseKeyValuePairFile.convertoInteger (iOSTypeVal);
			arrlBinVal.add(iVal);
		}
		
		return arrlBinVal;
	}

	/**Build db sql insert statement for DeviceDriver 
	 * 
	 *
	 * @param sDirLetter
	 * @param sFileName
	 * @param sDesc
	 * @param iMfgID
	 * @param sVersion
	 * @param sDate
	 * @param iOS
	 * @return
	 */
	public String composeSQL_DriverString 
	(String sDirLetter, String sFileName, String sDesc, int iMfgID, String sVersion, String sDate, int iOS) {
		String sDscTemp;
		
		// Must run before the statement is built. It may change the description to avoid a
		// duplicate, and it records the description as taken.
		sDscTemp = checkDescForDups (sDesc, sDirLetter, iOS);
		
		String sDrvr = InputModConstants.INSERT_DRIVER_STATEMENT;
		String sString = null;
		// Takes the next key for every call, even when the statement is never run.
		long lLTemp = templateManager.getNextTableKey("DeviceDrivers");
		sString = new Long(lLTemp).toString();
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%1", sString);
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%2", sqlLiteral(sDirLetter));		
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%3", sqlLiteral(sFileName));
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%4", sqlLiteral(sDscTemp));		
		iMfgID = ParseKeyValuePairFile.convertoInteger (iMfgID);
		sString = iMfgID + "";		
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%5", sString);	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%6", sqlLiteral(sVersion));
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%7", sqlLiteral(sDate));				
		iOS = ParseKeyValuePairFile.convertoInteger (iOS);
		String sTemp = iOS + "";	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%8", sTemp);
		
		// The directory is recorded per os bit and the added flag is set. bldPNPJarList uses that
		// flag to reload the database before zipping.
		putDirArray (sDirLetter, iOS);
		bDrvrAdded = true;
		
		return sDrvr;
	}

	/**Build db sql insert statement for DeviceDriver 
	 * 
	 * @param lUniqueID
	 * @param sDirLetter
	 * @param sFileName
	 * @param sDesc
	 * @param iMfgID
	 * @param sVersion
	 * @param sDate
	 * @param iOS
	 * @return
	 */
	public String composeInitSQL_DriverString 
	(long lUniqueID, String sDirLetter, String sFileName, String sDesc, int iMfgID, String sVersion, String sDate, int iOS) {
		String sDscTemp;
		
		// The description is still checked and recorded as taken. Unlike composeSQL_DriverString,
		// no directory or added flag is recorded.
		sDscTemp = checkDescForDups (sDesc, sDirLetter, iOS);
		
		String sDrvr = InputModConstants.INSERT_DRIVER_STATEMENT;
		String sString = null;
		sString = new Long(lUniqueID).toString();
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%1", sString);
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%2", sqlLiteral(sDirLetter));	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%3", sqlLiteral(sFileName));	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%4", sqlLiteral(sDscTemp));		
		iMfgID = ParseKeyValuePairFile.convertoInteger (iMfgID);
		sString = iMfgID + "";		
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%5", sString);	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%6", sqlLiteral(sVersion));
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%7", sqlLiteral(sDate));				
		iOS = ParseKeyValuePairFile.convertoInteger (iOS);
		String sTemp = iOS + "";	
		sDrvr = RdmUtil.sqlSubstituteSubstring(sDrvr, "%8", sTemp);
		
		return sDrvr;
	}

	/**Formats a value for use inside an sql string literal.
	 * @param sValue
	 * @return formatted value or null
	 */
	private static String sqlLiteral(String sValue) {
		// Null passes through, so the placeholder receives whatever sqlSubstituteSubstring does
		// with null.
		return (sValue == null) ? null : RdmUtil.verifyFormatSqlString(sValue);
	}

	
	/**This method puts the directory into the array list of each os type contained in iOSType.
	 * @param sDir1 - The input -> a, b, c, d, ...dx...ay
	 * @param iOSType - combined os type value
	 */
	private final void putDirArray(String sDir1, int iOSType) {
		ArrayList arrlTmpArr = deConstructOSList (iOSType);
		if (arrlTmpArr.isEmpty() == false) {
			for (int i = 0; i< arrlTmpArr.size(); i++) {
				int lTempVal = ((Integer)(arrlTmpArr.get(i))).intValue();
				setDirArray (sDir1, lTempVal);
			}
		}
	}
	
	/**This method is the approprate arraylist update of what was just added per each create.
	 * The arraylist is to do direct comparsion from what is inserted to what is viewed.
	 * @param sDirectory - The input -> a, b, c, d, ...dx...ay
	 * @param iBinaryCode - [1]Win2000, [2]WindowXP, [4]Dot
	 */	
	private final  void setDirArray (String sDirectory, int iBinaryCode) {
			switch (iBinaryCode) {
				case 1:
					arrlAddW2kDir.add(sDirectory);
				break;
				case 2:
					arrlAddXPDir.add (sDirectory);
				break;
				case 4:
					arrlAdddNetDir.add (sDirectory);
				break;
			}
	}
	
	/**Check for duplicate desc in arrl before inserted into db.
	 * @param sDesc
	 * @return
	 */
	private final String checkDescForDups(String sDesc, String sDirLetter, int iOS) {
		ArrayList arrlTrack;
		String sTemp;
		
		arrlTrack = getDescTrackingArray();
		int iDesc = 1;
		Date dCurrentTime = new Date(System.currentTimeMillis());
		
		sTemp = sDesc;
		if(arrlTrack.contains(sDesc) == true) {
			if(bhasMoreDescription == true) {
				while(arrlTrack.contains(sTemp)){
					// Stops once the file's other descriptions run out, so the last one tried may
					// still be a duplicate.
					if ((iDesc < arrlDesc.size()) == false) break;
					sTemp = (String)(arrlDesc.get(iDesc));
					iDesc++;
					sTemp = parseInfFile.stripOffExtraChars (sTemp,"\"");
					sTemp = sTemp.trim();
					continue;
				}
				if (arrlTrack.contains(sTemp)) {
					sTemp = sDesc + " _" + iOS;
					sTemp = sTemp + " (" + dCurrentTime.toString() + ')';
				}
			}
			else {
				// we still have duplicates
				sTemp = sDesc + " _" + iOS;
				sTemp = sTemp + " (" + dCurrentTime.toString() + ')';
			}
		}
		setDescTrackingArray (sTemp);
		return sTemp;
	}
	
	/**Adds desc to tracking 
	 * 
	 *
	 * @param sDesc
	 */
	private final void setDescTrackingArray(String sDesc) {
		arrlDescTrack.add(sDesc);
	}
	
	/**Returns tracking array this is populated when all elements have been inserted into database.<br>
	 * 
	 *
	 * @return ArrayList containing all description in database.
	 */
	public ArrayList getDescTrackingArray() {
		return arrlDescTrack;
	}
	
	/**given the description get the primary id of the insert device driver
	 * 
	 *
	 * @param sDesc
	 * @return
	 */
	public int getPrimaryIDFrDesc(String sDesc) {
		// Throws NullPointerException for a description not in the map. The map is filled by
		// listDrvrByMfg, populateDesc_IDHashmap or updateTempHashMapData.
		return ((Integer)(hmID_DescMap.get(sDesc))).intValue();
	}
	
	/**Returns the mfg id of a deleted driver
	 * 
	 *
	 * @param iPrimID
	 * @return
	 */
	public int getMfgIDFromDescDB(int iPrimID) {
		if(iDeletedMfgID == 0) 
			iDeletedMfgID = lookupDBDriverTable(iPrimID);
		return iDeletedMfgID;
	}
	
	/**Retreives the mfg id before delete.
	 * 
	 *
	 * @param iPrimID
	 * @return
	 */
	private final int lookupDBDriverTable(int iPrimID) {
		int iMfgID = 0;		
		String sTemp = "Select DriverMfg from DeviceDrivers where id = ";
		sTemp = sTemp + iPrimID;
		// The manufacturer id is taken from the return value of updateDb for this select
		// statement.
		iMfgID = templateManager.updateDb(sTemp);
		
		return iMfgID;
	}

	/**
	 * @param iImgID
	 */
	public void deleteAnEntryfromPNP_DB(int iImgID) {
		String sTemp;
		int iMfgID = 0;
		
		// The manufacturer id must be read before the row is deleted, so the cleanup below can
		// check it.
		iMfgID = getMfgIDFromDescDB(iImgID);
		sTemp = InputModConstants.DELETE_FR_DEVICEDRIVER_DB_PRIME_ID;		
		sTemp = sTemp + iImgID;

		templateManager.updateDb(sTemp);

		bDrvrDeleted = true;
		
		// delete the drivermfg if not used anymore.
		cleanMfgDataBaseAfterDelete (iMfgID);
	}

	/**builds the sql staement to delete by primary id
	 * 
	 *
	 * @param sDesc
	 * @return
	 */
	public String composeDBDeleteStatement(String sDesc) {
		String sDBDriver = InputModConstants.DELETE_FR_DEVICEDRIVER_DB_PRIME_ID;
		int iPrimID = getPrimaryIDFrDesc(sDesc);
		sDBDriver += iPrimID;
		return sDBDriver;
	}

	
	/**Returns the mfg id of the driver with the given description
	 * 
	 *
	 * @return
	 */
	public int currentMfgID(String sDesc) {
		return getMfgIDFromDescDB(getPrimaryIDFrDesc(sDesc));
	}


	/*Builds the query statement for the device drivers of a DriverMfg
	 * @param iMfgID - mfg id 
	 * @return String of query
	 */
	public String composeMfgDBQueryStatement (int iMfgID) {
		String sDbQueryDel = InputModConstants.SELECT_FROM_DEVICEDRIVER_DB_WHERE_DRV_MFGID;
		sDbQueryDel = sDbQueryDel + iMfgID;
		return sDbQueryDel;
	}
		
	/**Builds query statement / modification query statement
	 * to delete a DriverMfg from db
	 * @param iMfgID - mfg id 
	 * @return string
	 */
	public String composeMfgDBDeleteStatement (int iMfgID) {
		String sOEMDelete = InputModConstants.DELETE_FROM_DRIVER_MFG_DB_MFGID;		
		sOEMDelete = sOEMDelete + iMfgID;
		return  sOEMDelete;
	}

	/**Adds a DriverMfg into db if it does not exist yet and sets iMfgID.
	 * 
	 * @param sMfgName - mfg name - primary key in db
	 * @param arrlDrvMfg - current db list of mfg
	 * @return boolean
	 */
	public boolean addItemtoDriverMfg(String sMfgName, ArrayList arrlDrvMfg) {
		sMfgName = parseInfFile.stripOffExtraChars (sMfgName, "\"");
		
		String sDBStatement = InputModConstants.INSERT_DRIVER_MFG_STATEMENT;

		// An existing name reuses the id stored in the map. If listAllMfg was never run, that id
		// is 0.
		if (isDrvMfgExists (sMfgName, arrlDrvMfg)) {
			iMfgID = new Long(getMfgID_FromStoredHashMap (sMfgName)).intValue();
		}
		else {
		
			// The next table key is used as the new manufacturer id, and the insert runs at once.
			long datetime = templateManager.getNextTableKey("DriverMfg");
			Long lLTemp = new Long(datetime);
			iMfgID = lLTemp.intValue();
	
			sDBStatement = RdmUtil.sqlSubstituteSubstring(sDBStatement, "%1", lLTemp.toString());
			sMfgName = RdmUtil.verifyFormatSqlString(sMfgName);

			sDBStatement = RdmUtil.sqlSubstituteSubstring(sDBStatement, "%2", sMfgName);
			templateManager.updateDb(sDBStatement);
			// The name stored in the map is the sql-formatted one, so a name that formatting
			// changes will not match an unformatted lookup later.
			putNewMfgIn_HashMap (sMfgName, datetime);			
		}
							
		return true;
	}
	/**Builds query statement / modification query statement
	 * to add a DriverMfg into db<p>
	 * Functionality offered if your dbmanager will not update a DB.
	 * This var iMfgID is set internally to the class.<br>
	 * @param sMfgName - mfg name - primary key in db
	 * @param arrlDrvMfg - current db list of mfg
	 * @param lLTemp - id of the mfg
	 * @return sDBStatement - null if the manufacturer name already exists, else the composed string.
	 */
	public String addDriverMfgToDb(String sMfgName, ArrayList arrlDrvMfg, long lLTemp) {
		String sDBStatement = null;
		
		sMfgName = parseInfFile.stripOffExtraChars (sMfgName, "\"");

		// An empty list skips the existence check, so a statement is always built then. This also
		// sets iMfgID even when the caller never runs the statement.
		if ( (arrlDrvMfg.isEmpty() == false) && (isDrvMfgExists (sMfgName, arrlDrvMfg)) ) return null;
		
		sDBStatement = InputModConstants.INSERT_DRIVER_MFG_STATEMENT;

		Long lLMfgLongTemp = new Long(lLTemp);
		iMfgID = lLMfgLongTemp.intValue();

		sDBStatement = RdmUtil.sqlSubstituteSubstring(sDBStatement, "%1", lLMfgLongTemp.toString());
		sMfgName = RdmUtil.verifyFormatSqlString(sMfgName);

		sDBStatement = RdmUtil.sqlSubstituteSubstring(sDBStatement, "%2", sMfgName);

							
		return sDBStatement;
	}
	
	/**If ArrayList contains string sMfgName then return true;
	 * 
	 *
	 * @param sMfgName
	 * @param arrlDrvMfg
	 * @return
	 */
	private final  boolean isDrvMfgExists(String sMfgName, ArrayList arrlDrvMfg) {
		boolean bRet = false;
		ArrayList arrlTemp;
		
		if(arrlDrvMfg != null && arrlDrvMfg.isEmpty() == false) {
			arrlTemp = arrlDrvMfg;
		}
		else {
			// An empty list is replaced by a fresh database query. That query returns null when it
			// gets no result, which counts as not found.
			arrlTemp = listAllMfg();
			if ((arrlTemp == null) || arrlTemp.isEmpty()) return bRet;
		}
		
		if (arrlTemp.contains(sMfgName))
			bRet = true;
		
		return  bRet;
	}
	
	/**Arrange Mfg in Alphabetical order<br>
	 * @param arrlDrvMfg - array list of mfg
	 * @return array list (Inserted in alphabetical order)
	 */
	public ArrayList arrMfgInAlphaOrder(ArrayList arrlDrvMfg) {
		int i = 0;
		ArrayList arrlAlphMfgList = new ArrayList();
		// Both a null and an empty list give null.
		if (arrlDrvMfg == null) return null;
		if ( arrlDrvMfg.isEmpty()) return null;
		
		int iLoopCnt = arrlDrvMfg.size();
		String[]strMfgArr = new String [iLoopCnt];
		
		for(i=0; i < iLoopCnt; i++) {
			strMfgArr[i] = (String)(arrlDrvMfg.get(i));
		}
		Arrays.sort(strMfgArr);

		for (i=0; i<iLoopCnt; i++) {	
			arrlAlphMfgList.add(strMfgArr[i]);
		}
				
		return arrlAlphMfgList;
	}
		
	/**Strip off the front of a path and leave off with the file name and extention
	 * 
	 *
	 * @param sPath - D:\labels\disimg\coststorage\datadiskfile.txt
	 * @return \datadiskfile.txt
	 */
	public String stripOffFrontEndOfPath(String sPath) {
		
		String sPathDirs = null;
		int iIndexLoc = 0;
		
			if (sPath == null) return null;
			iIndexLoc = sPath.lastIndexOf(File.separator);
			// Keeps the last separator. A separator at index 0, or none, gives null.
			if (iIndexLoc > 0)
				sPathDirs = sPath.substring(iIndexLoc);
		
		return sPathDirs;		
	}
	
	/**
	 * @return the name of the inf file
	 */
	public String getInfFiles() {
		return sOEMInfFile;
	}
	
	
	/**Returns list of needed mask per binary operation.
	 * 
	 *
	 * @param iOSTypes
	 * @return
	 */
	public static ArrayList deConstructOSList (int iOSTypes) {
		ArrayList arrlTempVals = new ArrayList();
		Integer iTemp = null;
		
		if( (iOSTypes & 1) == 1) {
			iTemp = new Integer(1);
			arrlTempVals.add(iTemp);
		}
		if( (iOSTypes & 2) == 2) {
			iTemp = new Integer(2);
			arrlTempVals.add(iTemp);
		}
		if( (iOSTypes & 4) == 4) {
			iTemp = new Integer(4);
			arrlTempVals.add(iTemp);
		}
		
		return arrlTempVals;
	}	
	
	/**Lists all values below 15 that contain every bit of iOSTypes.
	 * 
	 *
	 * @param iOSTypes
	 * @return
	 */	
	public static ArrayList bitWisePermutations (int iOSTypes) {
		ArrayList arrlTempVals = new ArrayList();
		int i=0;
		Integer iTemp = null;
		
		int iLMask = iOSTypes;
		// The loop stops at 14, so 15 is never listed. Example: 1 gives [1, 3, 5, 7, 9, 11, 13],
		// and 0 gives every value from 0 to 14.
		for(i=0; i<15; i++) {
			if( (iLMask & i) == iLMask) {
				iTemp = new Integer(i);
				arrlTempVals.add(iTemp);
			}
		}
		
		return arrlTempVals;
	}
	
	/**Builds the pnp zip file of the given os type.<br>
	 * This method maybe depreciated.
	 *
	 * @param iOSTypes os type
	 * @return true if success
	 */
	public boolean mkJar(int iOSTypes) {
	
		String sSource = null;
		String sGoJarFile = null;
		
		sGoJarFile = fnPNPJarName (iOSTypes);
		sSource = getImageRoot () + File.separator;

		ArrayList arrlPNPAlphfileNames;	
		arrlPNPAlphfileNames = bldPNPJarList (iOSTypes);
		
		String sW32Drivers = getSrcRoot();
		sW32Drivers += InputModConstants.DRVR_LOCAL_W32DRIVERS;
		if (arrlPNPAlphfileNames.isEmpty() == false)
			if(new InputModuleJarBuilder(dvUtils.getRepository()).goZip(arrlPNPAlphfileNames,
										sGoJarFile, sSource, sW32Drivers) == false){
				return false;
			}
		
		return true;
	}

	/*fnPNPJarName
	 * 
	 *
	 * @return name of the zip file of the os type
	 */
	public String fnPNPJarName (int iOSTypes) {
		String sJarName = null;
		// Only a single bit 1, 2 or 4 has a name. Any other value gives null.
		switch(iOSTypes){
			case 1:
				sJarName = "w2kpnp.zip";
			break;
			case 2:
				sJarName = "xppnp.zip";
			break;
			case 4:
				sJarName = "dnetpnp.zip";
			break;
		}
		return sJarName;
	}
	
	/**Returns user input root path. C:\drv_label\
	 * 
	 *
	 * @return String root
	 */
	private final String getImageRoot() {
		String sLocalAccess = null;
		if(panelDrivers == null) {
			sLocalAccess = RdmSystemValues.getRepository();
			sLocalAccess += InputModConstants.DRVR_REPOSITORY_IMAGE;
		}
		else {
			//get the driver
			sLocalAccess = dvUtils.getImageRoot();	
		}
		return sLocalAccess;
	}
	
	/*bldPNPJarList - Build PNP name jar list
	 * 
	 *
	 * @return the files of the pnp dirs of the os type
	 */
	public ArrayList bldPNPJarList(int iOSTypes) {
		ArrayList arrlPNPAlphfileNames = new ArrayList();
		ArrayList arrlAlphPNPDir = new ArrayList();

		String sW32Drivers = getSrcRoot();
		sW32Drivers += InputModConstants.DRVR_LOCAL_W32DRIVERS;
		
		// A driver added or deleted in this session makes the static list stale, so it is reloaded
		// before the directories are chosen.
		if (bDrvrDeleted || bDrvrAdded) {
			getDB_ONDeviceDriver();
		}
	
		ArrayList arrlBit = bitWisePermutations (iOSTypes);
		if (arrlBit.isEmpty() == false)
			arrlAlphPNPDir = listSectDirByOSTYPE (arrlBit);

		// Returns null when the os value yields no permutations and no database list is loaded.
		if (IMFileSystem.assertNotNull(arrlAlphPNPDir) == false) return null;

		String sPNPSrcLocation = null;
		sPNPSrcLocation = sW32Drivers + InputModConstants.DRVR_LOCAL_PNP;
		String sFromDir = appendBackSlash (sPNPSrcLocation);
		if (arrlAlphPNPDir.isEmpty() == false) {

			for (int ii = 0; ii < arrlAlphPNPDir.size(); ii++) {
				String sPNPBuildString = sFromDir + ((String)arrlAlphPNPDir.get(ii)).toString();
				arrlPNPAlphfileNames.addAll(InputModuleJarBuilder.gobuildList(sPNPBuildString));
			}
		} else {
			RdmDebug.debug("No jar path to build with.");
		}
		
		return arrlPNPAlphfileNames;
	}
		
	/*Deletes the driver folder, ie d:\disk_image\rdmdata\pnp\a and its db entry
	 * 
	 *
	 * @param sGUI_INF_PNP - the description of the driver
	 * @param bDeleteZipFiles - true to remove the zip files of the os types
	 */
	public boolean deletePNPDriver (String sGUI_INF_PNP, boolean bDeleteZipFiles) {
		int iImgID = 0;
		String sDir = null;
		int iOS = 0;
		boolean b = true;
		
		iImgID = getPrimaryIDFrDesc (sGUI_INF_PNP);
		sDir = getFromDB_Dir (iImgID);
		iOS = getFromDB_IOS (iImgID);
		
		// The directory and os type are read before the database row is deleted, so the lookups
		// still find the row.
		b = deletePNPDriver (iImgID, sDir, iOS);
		deleteAnEntryfromPNP_DB (iImgID);
		if (bDeleteZipFiles)
			removePreviousZipFiles (iOS);
	
		return b;
	}
	
	
	/*deletePNPDriver - This is the method of deleting
	 * 
	 *
	 * @param iImgID
	 * @return
	 */
	public boolean deletePNPDriver (int iImgID) {
		String sDir = null;
		int iOS = 0;
		boolean b = false;
		
		sDir = getFromDB_Dir (iImgID);
		iOS = getFromDB_IOS (iImgID);
		
		boolean bRet =  deletePNPDriver (iImgID, sDir, iOS);
		if (bRet) {
			removePreviousZipFiles (iOS);
			b = true;
		}
		return b;
	}
	
	/*deletePNPDriver
	 * 
	 *
	 * @param sDirSrc - directory below pnp, ie a
	 * @return
	 */
	public boolean deletePNPDriver (int iImgID, String sDirSrc, int iOSTYPE) {
		
		// A row with no known os bit, or one not found (os 0), leaves the files in place.
		if ( (deConstructOSList (iOSTYPE)).isEmpty()) return false;
		
		setArrDelDir (sDirSrc);
		
		String sW32Drivers2 = getSrcRoot();
		sW32Drivers2 += InputModConstants.DRVR_LOCAL_W32DRIVERS;
		String sDelSource = sW32Drivers2 + InputModConstants.DRVR_LOCAL_PNP;
		
		// Does nothing to the disk when the directory is absent, and still returns true.
		String sCompleteDirPath = sDelSource + File.separator + sDirSrc;

		if (IMFileSystem.isDir(sCompleteDirPath)) {
			IMFileSystem.delAllFilesRecursive(sCompleteDirPath);
			IMFileSystem.deleteFile(sCompleteDirPath);
		}
		return true;
	}

	/**This method deletes the .zip files of the os types
	 * 
	 *
	 * @param iOS
	 * @return false if iOS contains no os type
	 */
	public boolean removePreviousZipFiles(int iOS) {
		ArrayList arrlOperSys = deConstructOSList (iOS);
		String sBoot = null;
		
		if (arrlOperSys.isEmpty()) return false;
		
		StringBuffer sbBoot = new StringBuffer(getImageRoot());
		
		// The image root already ends in the repository image folder, where mkJar writes the
		// zip files.
		sbBoot.append(File.separator);
		
		for (int i = 0; i < arrlOperSys.size(); i++) {
			sBoot = sbBoot.toString();
			switch ( ((Integer) arrlOperSys.get(i)).intValue()) {
				case 1:
					sBoot += "w2kpnp.zip";
				break;
				case 2:
					sBoot += "xppnp.zip";
				break;
				case 4:
					sBoot += "dnetpnp.zip";
				break;
			}
			// Each os type starts again from the same base. A missing zip file is skipped
			// silently.
			if(IMFileSystem.isFile(sBoot)) {
				IMFileSystem.deleteFile(sBoot);
			}
		}
		return true;
	}
	
	/**This method adds element to the local arraylist of deleted directories
	 * It is used for delete operations.
	 * @param toRemove
	 */
	public void setArrDelDir(String toRemove) {
		arrlDelDir.add(toRemove);
	}
	
	/**sets the root path
	 *  
	 * 
	 * @param sSourceRoot
	 */
	private final static void setSrcRoot (String sSourceRoot) {
		sRootPath = sSourceRoot;
	}
	
	/**Use to get project root.
	 * 
	 *<br>Returns location of driver label source image.
	 * @return String image root
	 */
	public String getSrcRoot() {
		// The first resolved root is cached in a static field and reused by every instance until
		// cleanUpGlobalVars resets it.
		String sLocalAccess = sRootPath;
		if(sLocalAccess == null) {
			if(panelDrivers == null) {
				sLocalAccess = RdmSystemValues.getBase();		
				sLocalAccess+= InputModConstants.DRVR_LOCAL_DIR;
			}
			else {
			//get the driver
			sLocalAccess = dvUtils.getSrcRoot();	
			}
		}
		
		setSrcRoot(sLocalAccess);
		return sLocalAccess;
	}
	
	/**Deletes the DriverMfg when no device driver uses it anymore.
	 * @param iMfgID2
	 */
	public void cleanMfgDataBaseAfterDelete(int iMfgID2) {
		
		String sTemp = null;
		ArrayList arrlPNPMfgOther;
		String sCallableStatement = null;
		
		sTemp = composeMfgDBQueryStatement (iMfgID2);

		sCallableStatement ="com.ibm.rdm.tim.timinput.DBGetDeviceDriver";

		arrlPNPMfgOther = templateManager.queryDb(sTemp, sCallableStatement);
	
		if ( (arrlPNPMfgOther == null) || (arrlPNPMfgOther.isEmpty()) ){
			sTemp = composeMfgDBDeleteStatement (iMfgID2);
			templateManager.updateDb(sTemp);
		}
	}
	
	/**Resets global variables<br>
	 */
	private final void cleanUpGlobalVars() {
		sMfg = null;
		hmImgType.clear();
		hmOEMMfg.clear();
		hmID_DescMap.clear();
		hmAllInf_Desc.clear();
		sMfg = null;
		sDesc = new String[1];
		sDriverClass = null;
		sVer = null;
		sOS = null;
		bhasMoreDescription = false;
		sSrcRoot = ""; 
		iMfgID = 0;
		arrlDelDir.clear();
		sRootPath = null;
		bDrvrAdded = false;
		bDrvrDeleted = false;		
	}
	
	/**Given an alphpnp dir<br>
	 * return a directory letter<br>
	 * @return String One letter lowercase
	 */
	public String nextDirLetter() {
		String sNextLetter = null;
		ArrayList arrlPNPDirs;
		StringBuffer sbPnPPath = new StringBuffer();
		sbPnPPath.append( getSrcRoot()).append(InputModConstants.DRVR_LOCAL_W32DRIVERS)
			  .append(InputModConstants.DRVR_LOCAL_PNP);
		String sPnPPath = sbPnPPath.toString();
		arrlPNPDirs = listDir (sPnPPath);
		if (arrlPNPDirs == null || arrlPNPDirs.isEmpty()) {
			sNextLetter = "a";
		}
		else { // first strip off the leading path
			ArrayList arrlPnPDirs = stripLeadingPath (arrlPNPDirs, sPnPPath);
			// then sort array
			arrlPnPDirs = sortArray(arrlPnPDirs);
			sNextLetter = firstAvailableDir(arrlPnPDirs);
		}
		return sNextLetter;
	}
	
	public boolean goMoveFiles(String sJustCopiedLetterPath, String sNextLetter) {
		String sSrcRoot = getSrcRoot();
		// Uses a fresh helper instead of the field, so the panel set by setInit is not used here.
		DeviceDrvrUtilsInputMod dvUtils = new  DeviceDrvrUtilsInputMod();
		//build the dest path
		StringBuffer sbPnPPath = new StringBuffer();
		sbPnPPath.append( sSrcRoot )
			  .append(InputModConstants.DRVR_LOCAL_W32DRIVERS)
			  .append(InputModConstants.DRVR_LOCAL_PNP);
		String sPnPPath = dvUtils.appendBackSlash (sbPnPPath.toString());
		// The source path is pnp/<next letter>/ followed by the just-copied path. It is deleted
		// only after the copy succeeds.
		String sAPath = dvUtils.appendBackSlash (sPnPPath + sNextLetter);
		sAPath += sJustCopiedLetterPath;
		
		boolean bSuccess;
		bSuccess = dvUtils.copyTxtDriverFiles (sAPath, sNextLetter, false);
		if (bSuccess) {
			dvUtils.delDir(sAPath);	
		}
		return bSuccess;
	}
	
	/**Returns the value of the DisplayName key when it refers to a %string%, or null.
	 * @param sSrcPath
	 * @return
	 */
	public String getFriendlyDescriptionName (String sSrcPath) {
		FileInputStream fInputStream;
		Properties props = new Properties();
		String sPropertie = null;
		String sFriendlyName = null;
		File propFile = null;
		
			propFile = new File(sSrcPath);
			
			try {
				fInputStream = new FileInputStream(propFile);
				// The inf file is read as a Java properties file, so the sections are ignored and
				// the first key is the one found. Read errors are swallowed and give null.
				props.load(fInputStream);
				
				sPropertie = props.getProperty ("DisplayName");

				if ((sPropertie != null) && (sPropertie.startsWith("%"))) {
					String sReSrch = sPropertie.substring(1);
					if (sReSrch.endsWith("%")) {
						// Example: "%Disp%" gives the key "Disp". A value with no closing % keeps
						// the rest as the key.
						sReSrch = sReSrch.substring(0, sReSrch.indexOf("%"));
					}
					
					sFriendlyName = props.getProperty (sReSrch);
					sFriendlyName = parseInfFile.stripOffExtraChars (sFriendlyName,"\"");
				}

				fInputStream.close();
			}
			catch (FileNotFoundException fEx) {
			} catch (IOException iEx) {
			}

		return sFriendlyName;
	}

	
	/**
	 * @param sDskImgRt - driver label root
	 * @return
	 */
	
	public boolean checkCapacity(String sDskImgRt) {
		DeviceDrvrUtilsInputMod dUtil = new DeviceDrvrUtilsInputMod();
		return dUtil.checkCapacity (sDskImgRt);
	}
	
	/*populateDesc_IDHashmap - Populates the description hashmap
	 */
	public void populateDesc_IDHashmap() {
		ArrayList arrlDeviceDriver = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDeviceDriver) == false) return;
		
		Iterator iter1B = arrlDeviceDriver.iterator();
		String sDriverName = null;
		int iID = 0;
		String sVersion = null;
		
		Integer iFoundID;
		while(iter1B.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter1B.next();
			iID = driverDBInf.getiD();
			sDriverName = driverDBInf.getDriverName();
			sVersion = driverDBInf.getVersion();
			iFoundID = new Integer (iID);
			
			String sDesc = driverDBInf.getDesc();
			
			if (sDesc != null) {
				hmID_DescMap.put(sDesc, iFoundID);
				hmAllInf_Desc.put(sDriverName, sDesc);
				hmID_Version.put(iFoundID, sVersion);
			}
	
		}		
    }	
	
	
	/**Populate hashMaps with new ids.
	 * 
	 *
	 * @param sDesc
	 * @param iL
	 * @param sVer
	 * @param sDrvFileName
	 */
	public void updateTempHashMapData(String sDesc, Integer iL, String sVer, String sDrvFileName) {
		hmID_DescMap.put(sDesc, iL);
		hmAllInf_Desc.put(sDrvFileName, sDesc);
		hmID_Version.put(iL, sVer);		
	}
	
	/*
	 * Purges the pnp directories of the drivers in the db
	 */
	
	public void purgePnPDirectories() {
		ArrayList arrlLocalDir = new ArrayList();
		ArrayList arrlDeviceDriver = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDeviceDriver)  == false) return;
		if (arrlDeviceDriver.isEmpty()) return;
		
		Iterator iter2 = arrlDeviceDriver.iterator();
		String sPrivatePnPDir = null;
		while(iter2.hasNext()) {	
			sPrivatePnPDir = ((DBGetDeviceDriver)iter2.next()).getDrivePath();
			arrlLocalDir.add(sPrivatePnPDir);
		}
		
		DeviceDrvrUtilsInputMod ddUtil = new DeviceDrvrUtilsInputMod();
		ddUtil.purgeDirs (arrlLocalDir, false);
	}


	/**
	 * @return the current directory
	 */
	public String currentDir() {
		return sCurrentDir;
	}
	
	public ArrayList listDescArray(String sInfID) {
		ArrayList arrlDaBase;
		ArrayList arrlDesc = new ArrayList();
		String sDesc = null;
		
		arrlDaBase = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDaBase) == true) {
		} else {
			return arrlDesc;
		}	
	
		Iterator iter21 = arrlDaBase.iterator();
		while(iter21.hasNext()) {						
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iter21.next();
			
			// Throws NullPointerException for a row with no driver name.
			if (driverDBInf.getDriverName().compareToIgnoreCase(sInfID) == 0) {
					sDesc = driverDBInf.getDesc();
					arrlDesc.add(sDesc);
					sDesc = driverDBInf.getDrivePath();
			}
		}					
		
		return arrlDesc;		
	}
	
	/**List all desc by given string starting at index 0.
	 * This is generally used to pull out all similar desc.
	 * 
	 *
	 * @param sInfID
	 * @return arraylist of all descriptions with string @prefix.
	 */
	public ArrayList listDescArrayViaPrefix(String sInfID ) {
		ArrayList arrlDaBase;
		ArrayList arrlDesc = new ArrayList();
		String sDesc = null;
		
		arrlDaBase = getArrlDrvrDB();
		
		if (IMFileSystem.assertNotNull(arrlDaBase) == true) {
		} else {
			return arrlDesc;
		}	
	
		Iterator iter22 = arrlDaBase.iterator();
		while(iter22.hasNext()) {		
			DBGetDeviceDriver driver = (DBGetDeviceDriver) iter22.next();
			
			// This is a prefix match ignoring case. "abc" matches "abc.inf" and also "abcd.inf".
			if ( (driver.getDriverName().toLowerCase()).indexOf(sInfID.toLowerCase()) == 0 ) {
					sDesc = driver.getDesc();
					arrlDesc.add(sDesc);
					sDesc = driver.getDrivePath();
			}
		}					
		
		return arrlDesc;		
	}


	/**
	 * @return ids of the drivers whose directories were removed
	 */
	public ArrayList removePreviousVersionOfRDMPnPDeviceDrivers() {
		ArrayList arrlDeviceDriver = getArrlDrvrDB();
		ArrayList arrlLocalDir;
		HashMap hmDirNameProbe = new HashMap();
		HashMap hmDirIDProbe = new HashMap();

		ArrayList arrlRemoved = new ArrayList();
		
		String sDriverName = null;
		String sDrivePath = null;
		
		int iID = 0;
		Integer dwIDHashLoc = null;
		int iMfgID = 0;

		if (IMFileSystem.assertNotNull(arrlDeviceDriver) && (arrlDeviceDriver.isEmpty() == false)) {
			Iterator iterID = arrlDeviceDriver.iterator();
			while(iterID.hasNext()) {						
				DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iterID.next();
				sDriverName = driverDBInf.getDriverName();
				sDrivePath = driverDBInf.getDrivePath();
				iID = driverDBInf.getiD();
				dwIDHashLoc = new Integer (iID);
				iMfgID = driverDBInf.getMfgID();
				
				if ((sDriverName != null) && (sDrivePath != null)) {
					hmDirNameProbe.put(sDrivePath, sDriverName);		
					hmDirIDProbe.put(sDrivePath, dwIDHashLoc);		

					// The first manufacturer seen for each driver id is kept. Ids are recorded so
					// getMfgIDFromUpgradeMap can find them after the rows are removed.
					setHmIDToMfgCode (dwIDHashLoc, iMfgID);
					
				}
			}
		}

		arrlLocalDir = findMatchingDirs(hmDirNameProbe);
		DeviceDrvrUtilsInputMod ddUtil = new DeviceDrvrUtilsInputMod();
		ddUtil.removeDirs (arrlLocalDir, false);
		
		for(int i = 0; i < arrlLocalDir.size(); i++) {
			arrlRemoved.add(hmDirIDProbe.get(arrlLocalDir.get(i)));
		}
		
		return arrlRemoved;
	}

	public ArrayList findMatchingDirs(HashMap hmDirNameProbe) {
		String sName = null;
		String sToken = null;
		String sLine = null;
		ArrayList arrlMatchingDirs = new ArrayList();
		DeviceDrvrUtilsInputMod dUtils = new DeviceDrvrUtilsInputMod();
		
		if (dUtils.readDrvRecordInf(false) == false) return arrlMatchingDirs;
			
		ArrayList arrlDrvRecordInf = dUtils.getArrlDrvRecordInf();
		int i, iBeginRecord;
		iBeginRecord = 0;
		
		for (i = 0; i < arrlDrvRecordInf.size(); i++) {			
			sLine = (String)arrlDrvRecordInf.get(i);
			// Records start after the first header line that contains PNP past index 0. Without
			// one, reading starts at index 1.
			if ( (sLine.indexOf("PNP") > 0) && (sLine.startsWith("[")) ) {
				iBeginRecord = i;
				break;
			}
		}
		
		iBeginRecord = iBeginRecord + 1;
		String sDirName = null;
		String sDrvrName = null;
		StringTokenizer stDriverVals = null;

		for (i = iBeginRecord; i < arrlDrvRecordInf.size(); i++){
			sLine = (String)arrlDrvRecordInf.get(i);
			if (sLine.startsWith("[")) break;
			
			stDriverVals = new StringTokenizer (sLine, ",");
			if (stDriverVals.hasMoreTokens() == false) continue;
			sToken = stDriverVals.nextToken();
			// Expects lines like "\A\file.inf,8". The leading separator is removed, the text
			// before the next separator is the directory, and the text after it is the file name.
			sName = dUtils.stripOffFront(File.separator, sToken);
			if (sName.indexOf(File.separator) > 0) {
				sDirName = sName.substring(0, sName.indexOf(File.separator));
				// The +2 offsets into the unstripped token, which is one character longer.
				// Example: "\A\x.inf" gives "x.inf".
				sDrvrName = sToken.substring(sName.indexOf(File.separator) + 2);
				if(hmDirNameProbe.containsKey(sDirName)) {
					String sVerify = (String)hmDirNameProbe.get(sDirName);
					// The directory matches only when the database holds the same file name for
					// it, ignoring case.
					if (sVerify.compareToIgnoreCase(sDrvrName) == 0) {
						arrlMatchingDirs.add(sDirName);
					}
				}
			}
			else {
				continue;
			}

		}
		return arrlMatchingDirs;
	}
	
	/**Returns the mfg id stored for a driver id
	 * 
	 *
	 * @param iLVal
	 * @return 0 if does not exists<br> or the mfg id associated with the driver id
	 */
	public int getHmIDToMfgCode(int iLVal) {
		Integer iVal = new Integer (iLVal);
		int iRetVal = 0;
		if (hmIDToMfgCode.containsKey(iVal)) {
			iRetVal =  ( (Integer)( hmIDToMfgCode.get(iVal) ) ).intValue();
		}
		return iRetVal;
	}
	
	/*Add an entry: key is the driver id, value is the mfg id
	 * 
	 *
	 * @param iL
	 * @param iMfg
	 */
	public void setHmIDToMfgCode(Integer iL, int iMfg) {
		Integer iMfgID = new Integer (iMfg);
		
		if(hmIDToMfgCode.containsKey(iL) == false) {
			hmIDToMfgCode.put(iL, iMfgID);
		}
	}
	
	
	/**Create an arraylist to write to drvrecord.inf
	 * 
	 *
	 * @return arraylist of entries.
	 */
	public ArrayList createPnPDrvRecordInf() {
		ArrayList arrlDeviceDriver = getArrlDrvrDB();
		ArrayList arrlDBDRIVERS = new ArrayList();
		
		/*
		 * [PNP]

\A\A29004\A29004.inf,8
\\A\400\400.inf,4
\\A\8009\8009.inf,4

*/
	
		if (IMFileSystem.assertNotNull(arrlDeviceDriver) == false) return arrlDBDRIVERS;
		
		Iterator iterair = arrlDeviceDriver.iterator();
		String sDriverName = null;
		String sDrivePath = null;
		int iOS = 0;
		String sEntry = null;
	
		StringBuffer sBEntry = null;
		while(iterair.hasNext()) {						
			sBEntry = new StringBuffer(File.separator);
			DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iterair.next();
			sDrivePath = driverDBInf.getDrivePath();
			sDriverName = driverDBInf.getDriverName();
			iOS = driverDBInf.getOs();
			
			// A row with no path, no name or os 0 still adds an entry made of a lone separator.
			if ((sDrivePath != null) && (sDriverName != null) && (iOS != 0) )  {
				sBEntry.append(sDrivePath).append(File.separator).append(sDriverName).append(",");
				sBEntry.append((new Integer (iOS)).toString());
			}
			sEntry = sBEntry.toString();
			arrlDBDRIVERS.add(sEntry);
		}
		
		return arrlDBDRIVERS;
	}
	
	/**
	 * @return ids of the drivers whose inf file is missing
	 */
	public ArrayList removeOutOfSyncRDMPnPDeviceDrivers() {
		ArrayList arrlDeviceDriver = getArrlDrvrDB();
		ArrayList arrlBuildDrivers = new ArrayList();
		HashMap hmDrivePathToID = new HashMap();
		ArrayList arrlDeletedFromDB = new ArrayList();
		DeviceDrvrUtilsInputMod dUTIL = new DeviceDrvrUtilsInputMod();
		String sBase = dUTIL.mkPnPPath();
		sBase = dUTIL.appendBackSlash(sBase);
		
		String sDriverName = null;
		String sDrivePath = null;
		String sKey = null;
		int iLVal = 0;
		Integer iVal = null;
		int iMfgID = 0;
		if (IMFileSystem.assertNotNull(arrlDeviceDriver) && (arrlDeviceDriver.isEmpty() == false)) {
			Iterator iterair = arrlDeviceDriver.iterator();
			while(iterair.hasNext()) {						
				DBGetDeviceDriver driverDBInf = (DBGetDeviceDriver)iterair.next();
				sDriverName = driverDBInf.getDriverName();
				sDrivePath = driverDBInf.getDrivePath();
				iLVal = driverDBInf.getiD();
				iVal = new Integer (iLVal);
				iMfgID = driverDBInf.getMfgID();
				if ((sDriverName != null) && (sDrivePath != null)) {
					sDrivePath += File.separator;
					sKey = sDrivePath + sDriverName;
					arrlBuildDrivers.add(sKey);
					hmDrivePathToID.put(sKey, iVal);
					setHmIDToMfgCode (iVal, iMfgID);
				}
			}
		}
		
		for (int i =0; i < arrlBuildDrivers.size(); i++) {
			sKey = (String)arrlBuildDrivers.get(i);
			// A row whose file is missing on disk is reported. Nothing is deleted here.
			if (IMFileSystem.isFile(sBase + sKey) == false) {
				arrlDeletedFromDB.add(hmDrivePathToID.get(sKey));
			}
		}
		
		return arrlDeletedFromDB;
	}

	/**utility method for constructor init
	 */
	private final void initFields() {
		templateManager = null;
		hmImgType = new HashMap();
		hmOEMMfg = new HashMap();
		hmID_DescMap = new HashMap();
		hmAllInf_Desc = new HashMap();
		hmID_Version = new HashMap();
		arrlDesc = new ArrayList();
		bhasMoreDescription = false;
		arrlDelDir = new ArrayList();
		arrlDescTrack = new ArrayList();
		bDrvrAdded = false;
		bDrvrDeleted = false;
		arrlAddW2kDir = new ArrayList(); 
		arrlAddXPDir = new ArrayList();
		arrlAdddNetDir = new ArrayList();
		iDeletedMfgID = 0 ;
		bNeedUpdating = false;
		sCurrentDir = null;
		hmIDToMfgCode = new HashMap();
		dvUtils = new DeviceDrvrUtilsInputMod();
	}
	
	public DeviceDrvInputMod() {
		super();
		initFields();
	}
}

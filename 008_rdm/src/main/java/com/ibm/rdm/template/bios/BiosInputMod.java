/*
 * Examines a flash image source directory or diskette and prepares what is needed to register it.
 * It lists the source files and reads the volume label, which it parses into a product type and
 * version using per-type definitions from FirmwareLabel.properties. It also finds the flash batch
 * or executable and any CMOS update file, then builds the insert statement and the list of files
 * to ship. After construction, one setInit overload must run: it creates the shared static helpers
 * and picks the database route. Later calls share state through fields: the stored diskette
 * listing, the recorded CMOS file name and flag, and the cached product type and version.
 */
package com.ibm.rdm.template.bios;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.timinput.DBGetImageType;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.tim.timinput.WinCommand;
import com.tivoli.twg.libs.FileSysFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class BiosInputMod {

	/**
	 * Static, so each setInit call replaces this helper for every instance.
	 */
	static IMFileSystem imFileSystem;
	static ParseKeyValuePairFile changesNewFile;
	/**
	 * Shared by every instance: pathIsGood replaces it through setDisktteFiles, and
	 * trimFilesFromDisk and getCmosFile(String) read it, so the listing from the most recent
	 * successful check by any instance is the one used.
	 */
	private static ArrayList arrlDisktteFiles = new ArrayList();
	/**
	 * Static list of .exe paths from the latest findOtherFlash or findEC_Flash scan; findLcReflsh
	 * clears it when lcreflsh.bat is found, and findOtherCMosExe(String) rescans the directory
	 * only while it is empty.
	 */
	private static ArrayList arrlExeFileList = new ArrayList();
	StringBuffer[] sbList;
	protected String[] arrsFlashType; //See InputModConstants
	protected TemplateManager templateManager;
	private RDMResourceBundle bios_RsrBundle;
	/**
	 * Maps each image type display name to its numeric type id; created in initialize and filled
	 * by getImageTypeFromDB.
	 */
	private HashMap hmImgType;
	/**
	 * Bare file name, with the directory cut off by setCmosFile, of the CMOS update file matched
	 * last; null until some search matches.
	 */
	private String sCMOSFile;
	/**
	 * Set once a CMOS file name is recorded; composeSQLString reads it to decide whether to search
	 * the exe files again, then rewrites it from that result.
	 */
	boolean bCmosFile;

	/**
	 * Written only through setInvalidDrive and read by isValidDiskette; initialize starts it at
	 * true.
	 */
	boolean bDisketteGood;
	/**
	 * Directory last given to findLcReflsh (with a trailing backslash on Windows) or
	 * setSourcePath; composeSQLString searches it for CMOS executables when no CMOS file is
	 * recorded yet.
	 */
	private String sSourcePath;
	private int iNumberVolume;
	private String sProductType; //cache product model
	private Long lVersionLevel;
	private String sVersionLevel;
	/**
	 * Set by getVolumeName whenever the platform file separator is not a backslash.
	 */
	boolean bLinux;
	protected RunDbAction runDbAction;
	private int iErrorReturn; //Error code returned from system functions that may fail
	/**
	 * Optional; when present, loadBiosLabelDefinitionFile takes its base path from this panel
	 * instead of from system values.
	 */
	private InputModuleBiosPanel biosPanel;
	
	/**
	 * @param templateManager	- the template manager context in which we run
	 */
	public void setInit(TemplateManager templateManager, InputModuleBiosPanel biosPanel) {
		imFileSystem = new IMFileSystem();
		changesNewFile = new ParseKeyValuePairFile();

		Assert.assertNotNull(templateManager);
		this.templateManager = templateManager;
		this.biosPanel = biosPanel;
		// When the bundle cannot be found, the field keeps the null that initialize gave it.
		try {
			bios_RsrBundle = (RDMResourceBundle) ResourceBundle.getBundle(
					"com.ibm.rdm.template.bios.nls.BiosNLS");
		}catch(MissingResourceException mre) {
			//the resource bundle is optional here
		}
	}

	/**
	 * Initialisation for use without a template manager: templateManager keeps the null from
	 * initialize, so isBiosInDB queries through this run action instead.
	 */
	public void setInit(RunDbAction runDbAction) {
		this.runDbAction = runDbAction;
		imFileSystem = new IMFileSystem();
		changesNewFile = new ParseKeyValuePairFile();
		try {
			bios_RsrBundle = (RDMResourceBundle) ResourceBundle.getBundle(
					"com.ibm.rdm.template.bios.nls.BiosNLS");
		}catch(MissingResourceException mre) {
			//the resource bundle is optional here
		}
	}
	/**
	 * A null listing calls setInvalidDrive(false) and returns false; an empty listing calls
	 * setInvalidDrive(true) and returns false; a non-empty one becomes the shared diskette list
	 * and returns true.
	 */
	public boolean pathIsGood(String sPath) {
		ArrayList ary = new ArrayList();
		boolean isValid = false;
		ary = IMFileSystem.listDirFile(sPath);
		if (ary == null) {
			setInvalidDrive(false);
			return isValid;
		}
		if (ary.size() > 0) {
			setDisktteFiles(ary);
			isValid = true;
		}
		else {
			RdmDebug.debug("Invalid path or no file is found in path");
			setInvalidDrive(true);
		}
		return isValid;
	}
	public boolean isValidDiskette() {
		return bDisketteGood;
	}
	public void setInvalidDrive(boolean bFlag) {
		bDisketteGood = bFlag;
	}
	/**
	 * On Windows, a path of at most three characters that starts with a letter, such as "A:\", is
	 * read as a drive root and its label comes from FileSysFuncs; any other path gives its last
	 * name component. Elsewhere a floppy device gets its label from RdmUtilForLinux, and other
	 * paths give their last name component. An IOException is logged and null returned.
	 */
	public String getVolumeName(String sSrcPath) {
		String sVolumeName = null;
		bLinux = false;
		String sSystemname = File.separator;
		try {
			//check the diskette path and get the volume name.
			if (sSystemname.compareTo("\\") == 0) {
				if (sSrcPath.length() <= 3) {
					if ('a' <= sSrcPath.charAt(0) && sSrcPath.charAt(0) <= 'z' || 'A' <= sSrcPath.charAt(0) && sSrcPath.charAt(0) <= 'Z') {
						sVolumeName = FileSysFuncs.GetVolumeName(sSrcPath);
					}
					else {
						File f = new File(sSrcPath);
						sVolumeName = f.getName();
					}
				}
				else {
					File f = new File(sSrcPath);
					sVolumeName = f.getName();
				}
			}
			else {
				bLinux = true;
				if (RdmUtilForLinux.isLinuxFloppy(sSrcPath)) {
					sVolumeName = RdmUtilForLinux.getFloppySystemVolume(sSrcPath);
					// For an empty floppy label, the helper's error code is copied into
					// iErrorReturn and then cleared in the helper, so getErrorReturned can report
					// it.
					if (sVolumeName == "") {
						iErrorReturn = RdmUtilForLinux.getErrFromLinux();
						RdmUtilForLinux.reSetErrFromLinux();
					}
					RdmDebug.debug("sVolumeName is " + sVolumeName);
				}
				else {
					File f = new File(sSrcPath);
					sVolumeName = f.getName();
				}
			}
		}
		catch (IOException e) {
			RdmDebug.debug("Error from getVolumeName is " + e.getMessage());
		}
		RdmDebug.debug("sVolumeName is: " + sVolumeName);
		return sVolumeName;
	}

	public boolean isLinux() {
		return bLinux;
	}

	/**
	 * Each line of changes.new is passed to ParseKeyValuePairFile.grepLine with the key Models,
	 * and the array from the last call is kept. A missing or unreadable file leaves a fresh
	 * 64-slot array of nulls, and a read error returns null.
	 */
	public StringBuffer[] getModelsFromChangesNew(String sSrcPath) {
		StringBuffer[] sb = new StringBuffer[64];
		String sListModels = "Models";
		String lookforFileName = sSrcPath + File.separator + "changes.new";
		if (IMFileSystem.isFile(lookforFileName) && IMFileSystem.isFileReadable(lookforFileName)) {
			try {
				LineNumberReader lnReader = new LineNumberReader(new FileReader(lookforFileName));
				String sLine = lnReader.readLine();
				while (sLine != null) {
					sb = ParseKeyValuePairFile.grepLine(sListModels, sLine);
					sLine = lnReader.readLine();
				}
				lnReader.close();
			}
			catch (IOException ie) {
				RdmDebug.debug("Error: Can not read from file " + lookforFileName);
				return null;
			}
		}
		int count = 0;

		// Each entry gets the following entry appended, after stripOffExtraChars with a comma; the
		// loop stops at the first null entry or the array end. With entries A, B, C the result is
		// A plus stripped B, B plus stripped C, then C unchanged.
		while (count + 1 < sb.length && sb[count] != null && sb[count + 1] != null) {
			String sTemp = changesNewFile.stripOffExtraChars(sb[count + 1].toString(), ",");
			sb[count].append(sTemp);
			RdmDebug.debug(sb[count].toString());
			count++;
		}
		return sb;
	}
	/**
	 * A line is accepted only when sKey occurs in it at a position above zero and its first
	 * slash-delimited token equals sKey ignoring case. Once one is accepted, every following line
	 * to the end of the file is appended, each after a newline. Without such a line the result is
	 * empty; a missing file or read error returns null.
	 */
	public String getTextFromChangesNew(String sSrcPath, String sKey) {
		String sTextValue = "";
		StringBuffer[] sb = new StringBuffer[64];
		String lookforFileName = sSrcPath + File.separator + "changes.new";
		try {
			LineNumberReader lnReader = new LineNumberReader(new FileReader(lookforFileName));
			String sLine = lnReader.readLine();
			while (sLine != null) {
				int iPosition = sLine.indexOf(sKey);
				if (iPosition > 0) {
					StringTokenizer stKey = new StringTokenizer(sLine, "/");
					if (sKey.compareToIgnoreCase(stKey.nextToken()) == 0) {
						while ((sLine = lnReader.readLine()) != null) {
							sTextValue = sTextValue + '\n' + sLine;
						}
						break;
					}
					else {
						sLine = lnReader.readLine();
					}
				}
				else {
					sLine = lnReader.readLine();
				}
			}
			lnReader.close();
		}
		catch (IOException ie) {
			RdmDebug.debug("Error: Can not read from file " + lookforFileName);
			return null;
		}
		return sTextValue;
	}
	//************************Detail Panel Functionality *********************************/

	/*
	 * Determine if a readable changes.new file is present in the source directory
	 */

	public boolean isChangesDotNewFile(String sSrcPath) {
		String lookforFileName = sSrcPath + File.separator + "changes.new";
		if (IMFileSystem.isFile(lookforFileName)) {

			if (!IMFileSystem.isFileReadable(lookforFileName)) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * An empty listing is turned into null, so callers test for null alone.
	 */
	public ArrayList listBinFiles(String sSrcPath) {

		String sLookForBIN = "";
		int iTotalFile = 0;
		String sExeExt = "bin";
		ArrayList arrlFile = IMFileSystem.listFileByExtension(sSrcPath, sExeExt);
		if (arrlFile == null || arrlFile.isEmpty()) {
			return null;
		}
		return arrlFile;
	}

	/*
	 * returns true if lcreflsh.bat is found in the source path
	 */
	public boolean findLcReflsh(String sSrcPath) {
		String sLookForBat = "lcreflsh.bat"; //lookfor is the Constants file to compare to the arrlFile
		ArrayList arrlFile = null;
		String sExeExt = "bat";
		boolean bFound = false;
		// The path gets a trailing backslash on Windows before it is kept in sSourcePath for
		// composeSQLString.
		sSrcPath = (File.separatorChar != '/') ? RdmUtil.appendBackSlash(sSrcPath) : sSrcPath;
		this.sSourcePath = sSrcPath;
		RdmDebug.debug("In findLcReflsh, SourcePath =" + sSrcPath);
		arrlFile = IMFileSystem.listFileByExtension(sSrcPath, sExeExt);
		if (arrlFile != null) {
			String sTemp = RdmUtil.appendBackSlash(sSrcPath);
			sSrcPath = sTemp;
			String sLookForCmos = "lccmos.bat"; //Constant file
			SourcePath: {
				// The flash and CMOS batch names become full paths under the directory, so a
				// listed entry must equal the joined path, apart from case, to count as
				// lcreflsh.bat.
				sLookForBat = sTemp + sLookForBat;
				sLookForCmos = sTemp + sLookForCmos;
			}
			for (int i = 0; i < arrlFile.size(); ++i) {
				if (sLookForBat.compareToIgnoreCase((String) arrlFile.get(i)) == 0) {
					bFound = true;
					// Clearing the shared exe list makes findOtherCMosExe(String) list the
					// directory again instead of using an older scan.
					cleanseExeFileList();
					break;
				}
			}
		  // Recomputed on every call that gets a .bat listing, so a directory without lccmos.bat
		  // sets the flag back to false; unlike the loop above, fndCMOSfile accepts any entry that
		  // merely contains the path.
		  bCmosFile = fndCMOSfile(arrlFile , sLookForCmos);
		}
		else {
			RdmDebug.debug("In findLcReflsh, arrlFile =" + arrlFile);
		}
		return bFound;
	}

	private final void cleanseExeFileList() {
		arrlExeFileList.clear();
	}

	/**
	 * Case-insensitive substring search: the first entry containing sLookForCmos becomes the
	 * recorded CMOS file and sets the flag. With no match, the recorded name and flag stay as they
	 * were and false is returned.
	 */
	private final boolean fndCMOSfile(ArrayList config, String sLookForCmos) {
		String sKey = null;
		String sAmorphString = null;
		boolean bFound = false;
		RdmDebug.debug("in fndCMOSfile... Constant file to compare " + sLookForCmos);
		sLookForCmos = sLookForCmos.toLowerCase();
		if (config != null) {
			for (int i = 0; i < config.size(); ++i) {
				sKey = ((String) config.get(i)).toLowerCase();
				if (sKey.indexOf(sLookForCmos) >= 0) {
					sAmorphString = (String) config.get(i);
					setCmosFile(sAmorphString); //SETS the cmos file name for processing
					setBCmosFile(true);
					bFound = true;
					break;
				}
			}
		}
		else {
			RdmDebug.debug("in fndCMOSfile... arrlFile Array is null, returning " + bFound);
		}
		return bFound;
	}
	/**
	 * Keeps the part after the last backslash, or failing that after the last slash; for example
	 * "D:\img\lccmos.bat" becomes "lccmos.bat". A name holding both separators is cut at the last
	 * backslash only.
	 */
	private final void setCmosFile(String fileName) {
		if (fileName.indexOf('\\') >= 0) {
			fileName = fileName.substring(fileName.lastIndexOf('\\')+1);
		}
		else {
			if (fileName.indexOf('/') >= 0) {
				fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
			}
		}

		RdmDebug.debug("setting cmosfile to sCMOSFile " + fileName);
		sCMOSFile = fileName;
	}
	/*
	 * returns "flash2.exe" if that file is found in the source path, otherwise null
	 */
	public String findOtherFlash(String sSrcPath) {
		String sLookForFlash = "";
		int iTotalFile = 0;
		String arrlFile[] = { "", "", "" };
		ArrayList arrlFiles = null;
		String sExeExt = "exe"; //Change to the exe extension
		String sDiskFlash = "flash2.exe";
		String sLookForThisFlash = null;
		RdmDebug.debug("Other flash files needed... ");
		// A non-null .exe listing also replaces the shared exe list that findOtherCMosExe(String)
		// reuses.
		arrlFiles = getarrlFile(sSrcPath, sExeExt);
		if (arrlFiles != null) {
			setExeFileList(arrlFiles);
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append(sSrcPath);
			String sTemp = RdmUtil.appendBackSlash(sbTemp.toString());
			sLookForThisFlash = sTemp + sDiskFlash;

			// The entry must equal the directory, a backslash and flash2.exe, ignoring case; on a
			// hit only the bare name is returned.
			if (findFile(arrlFiles, sLookForThisFlash)) {

				sLookForThisFlash = sDiskFlash;
			}
			else {
				sLookForThisFlash = null;
			}
		}
		else {
			sLookForThisFlash = null;
			RdmDebug.debug("No file with exe extension... sSrcPath= " + sSrcPath);

		}
		return sLookForThisFlash;
	}
	/**
	 * Same search as findOtherFlash for ecflash2.exe: it replaces the shared exe list when a
	 * listing exists and returns the bare name or null.
	 */
	public String findEC_Flash(String sSrcPath) {
		String sLookForECFlash = "";
		int iTotalFile = 0;
		String arrlFile[] = { "", "", "" };
		ArrayList arrlFiles = null;
		String sExeExt = "exe"; //Change to the exe extension
		String sDiskFlash = "ecflash2.exe";
		String sLookForThisFlash = null;
		RdmDebug.debug("EC_flash files needed... ");
		arrlFiles = getarrlFile(sSrcPath, sExeExt);
		if (arrlFiles != null) {
			setExeFileList(arrlFiles);
			StringBuffer sbTemp = new StringBuffer();
			sbTemp.append(sSrcPath);
			String sTemp = RdmUtil.appendBackSlash(sbTemp.toString());
			sLookForThisFlash = sTemp + sDiskFlash;

			if (findFile(arrlFiles, sLookForThisFlash)) {

				sLookForThisFlash = sDiskFlash;
			}
			else {
				sLookForThisFlash = null;

			}
		}
		else {
			sLookForThisFlash = null;
			RdmDebug.debug("No file with exe extension... sSrcPath= " + sSrcPath);

		}
		return sLookForThisFlash;
	}

	/**
	 * Compares whole entries ignoring case, unlike fndCMOSfile, which accepts a substring.
	 */
	private final boolean findFile(ArrayList listFileS, String sLookForFile) {
		String sLookforThisFile = sLookForFile;
		boolean bFound = false;
		for (int i = 0; i < listFileS.size(); ++i) { //dont alter this i < listFileS.size()
			if (sLookforThisFile.compareToIgnoreCase((String) listFileS.get(i)) == 0) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	private final void setExeFileList(ArrayList arrlFile) {
		// The field is static, so this assignment is seen by every instance.
		this.arrlExeFileList = arrlFile;
	}

	private final ArrayList getarrlFile(String sSrcPath, String sExeExt) {
		return IMFileSystem.listFileByExtension(sSrcPath, sExeExt);
	}

	/**
	 * Reuses the shared exe list when it is non-empty, otherwise lists sSourcePath for .exe files.
	 * Each CMOS_EXE_TYPES name is tried in order; the first match records its file, sets the CMOS
	 * flag through fndCMOSfile and returns that name, and with no match the result is null.
	 */
	public String findOtherCMosExe(String sSourcePath) {
		String sCMosExeFile = null;
		String sKey = null;
		String sAmorphString = null;
		ArrayList arrlFileS = new ArrayList();
		String sCMosConstants[] = InputModConstants.CMOS_EXE_TYPES;
		arrlFileS = arrlExeFileList;
		if (arrlFileS.isEmpty()) {
			RdmDebug.debug("Other CMOS files needed... ");
			arrlFileS = getarrlFile(sSourcePath, "exe");
		}
		Assert.assertNotNull(arrlFileS);
		for (int iTemp = 0; iTemp < sCMosConstants.length; ++iTemp) {

			if (fndCMOSfile(arrlFileS, sCMosConstants[iTemp])) {
				sCMosExeFile = getCmosFile();
				break;
			}
		}

		return sCMosExeFile;
	}

	/**
	 * Works on a supplied list instead of the disk. A null or empty list, or one without .exe
	 * entries, returns false at once. After an exe match the lccmos.bat search still runs, and a
	 * hit there overwrites the recorded name, so the batch file wins. Without an exe match, the
	 * batch search alone decides the result.
	 */
	public boolean findOtherCMosExe(ArrayList arl) {
		String sKey = null;
		String sAmorphString = null;
		boolean bFound = false;
		ArrayList arrlFileS = new ArrayList();
		String sCMosConstants[] = InputModConstants.CMOS_EXE_TYPES;
		arrlFileS = getExeList(arl);
		if ((arrlFileS == null) || (arrlFileS.isEmpty())) {
			return false;
		}
		for (int iTemp = 0; iTemp < sCMosConstants.length; ++iTemp) {

			if (fndCMOSfile(arrlFileS, sCMosConstants[iTemp])) {
				bFound = true;
				setBCmosFile(bFound);
				break;
			}
		}
		if (bFound == false) {
			ArrayList arrlBatFile = getbatList(arl);
			if ((arrlBatFile == null) || (arrlBatFile.isEmpty())) {
				return bFound;
			}
			if (fndCMOSfile(arrlBatFile, "lccmos.bat")) {
				bFound = true;
				setBCmosFile(bFound);
			}
		}
		else {

			ArrayList arrlBatFile = getbatList(arl);
			if ((arrlBatFile == null) || (arrlBatFile.isEmpty())) {
				return bFound;
			}
			fndCMOSfile(arrlBatFile, "lccmos.bat");
		}
		return bFound;
	}
	/**
	 * Keeps entries ending in .bat, ignoring case; a null or empty input gives null, but an input
	 * with no batch files gives an empty list.
	 */
	private final ArrayList getbatList(ArrayList arr) {
		ArrayList arrlTemp = new ArrayList();
		String sAmorphString = null;
		if ((arr != null) && (!arr.isEmpty())) {
			for (int i = 0; i < arr.size(); ++i) {
				sAmorphString = (String) arr.get(i);
				if (sAmorphString.toLowerCase().endsWith(".bat")) {
					arrlTemp.add(sAmorphString);
				}
			}
			return arrlTemp;
		}
		return null;
	}
	/**
	 * Same filter for .exe endings, with the same null and empty-list results.
	 */
	private final ArrayList getExeList(ArrayList arr) {
		ArrayList arrlTemp = new ArrayList();
		String sAmorphString = null;
		if ((arr != null) && (!arr.isEmpty())) {
			for (int i = 0; i < arr.size(); ++i) {
				sAmorphString = (String) arr.get(i);
				if (sAmorphString.toLowerCase().endsWith(".exe")) {
					arrlTemp.add(sAmorphString);
				}
			}
			return arrlTemp;
		}
		return null;
	}

	/**
	 * For each line, the flash type at index n, from index 1 on, is compared ignoring case with
	 * the line's n-th whitespace token. The first equal pair closes the reader and returns that
	 * flash type. When the file ends without a match, readLine has left null in sLine, and that
	 * null is returned.
	 */
	public String readlcReflshFile(String sFileName) {

		String sLine = "";
		try {
			BufferedReader in = new BufferedReader(new FileReader(sFileName));
			while ( (sLine = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(sLine);
				for (int i = 1; i < arrsFlashType.length; ++i) {
					sLine = arrsFlashType[i].toString();
					if (sLine.compareToIgnoreCase(st.nextToken().toString()) == 0) {
						in.close();
						return sLine;
					}
				}
			}
		}
		catch (FileNotFoundException f) {
			RdmDebug.error("File not found", f);
		}
		catch (IOException e) {
			RdmDebug.error("An error occurred.", e);
		}
		return sLine;
	}
	public boolean makeDiskImage(String sDestinationPath) {
		byte[] aAsc = null;
		try {

			FileInputStream fs = new FileInputStream("a:\\");
			while (fs.available() > 0) {
				fs.read(aAsc);
				FileOutputStream os = new FileOutputStream("c:\\mytest");
				os.write(aAsc);
			}
		}
		catch (FileNotFoundException fnf) {
			return false;
		}
		catch (IOException ie) {
			return false;
		}
		return true;
	}

	/**
	 * Copies one byte per read and write call; a missing source or any I/O error returns false.
	 */
	public boolean copyFile(String sSourcePath, String sDestinationPath) {
		File fileSrc = new File(sSourcePath);
		File fileDst = new File(sDestinationPath);
		int b = 0;
		try {

			FileInputStream fs = new FileInputStream(fileSrc);
			FileOutputStream ostream = new FileOutputStream(sDestinationPath);
			while ( (b = fs.read()) != -1) {
				ostream.write(b);
			}
			fs.close();
			ostream.close();
		}
		catch (FileNotFoundException fnf) {
			return false;
		}
		catch (IOException ie) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts labels of one to eight characters and returns the characters at positions 4 and 5;
	 * for "AB12CD3" that is "CD". Null, empty and longer labels return null.
	 */
	public String parseLabelForVersion(String sTitleIn) {
		String sVersionOut = "";
		RdmDebug.debug("in parseLabelForVersion(), sTitleIn " + sTitleIn);
		int iVersionLength = 0;
		int iTemp = 0;
		long lVersion = 0x00;
		if (((sTitleIn == null) || (sTitleIn.length() == 0)) || (sTitleIn.length() > 8)) {
			return null;
		}
		if (sTitleIn.length() != 0) {
			String sTemp = sTitleIn.substring(4, 6);
			sVersionOut = sTemp;
		}
		return sVersionOut;
	}

	/**
	 * When label and definition differ in length, only a seven-character label is parsed, by the
	 * fixed-position overload; other lengths leave the result empty, so null is returned. With
	 * equal lengths, the version spans the first to the last V of the definition. For definition
	 * "MMLLVVA" and label "AB12CD3", positions 4 to 5 give "CD".
	 */
	public String parseLabelForVersion(String sTitleIn, String sTitleLabel) {
		String sVersionOut = "";
		RdmDebug.debug("in parseLabelForVersion(), sTitleIn " + sTitleIn);
		int iVersionLength = 0;
		int iTemp = 0;
		long lVersion = 0x00;
		//test the length to know how to use the substring method.
		if (sTitleIn.length() != sTitleLabel.length()) {
			if (sTitleIn.length() == 7) {
				sVersionOut = parseLabelForVersion(sTitleIn);
			}
		}
		else {

			String sTitleLabelUpperCase = sTitleLabel.toUpperCase();
			int iStartIndex = sTitleLabelUpperCase.indexOf("V");
			int iEndIndex = sTitleLabelUpperCase.lastIndexOf("V");
			/*
			 * Bios Label definitions that do not contain "V" must be validated so no out of bound exception is thrown at runtime
			 */
			if (iStartIndex>0 && iEndIndex > iStartIndex && iEndIndex +1 <= sTitleLabelUpperCase.length()){
				sVersionOut = sTitleIn.substring(iStartIndex, iEndIndex + 1);		    
			} else {
			    return null;
			}
		}
		if (0 == sVersionOut.length()) {
			return null;
		}
		return sVersionOut;
	}

	/**
	 * Takes the first two characters, e.g. "AB" from "AB12CD3".
	 */
	public String parseLabelForProductType(String sTitleIn) {
		String sProductTypeOut = null;
		RdmDebug.debug("in parseLabelForProductType()");
		//first test for the length then return the right value else null is return
		if ((sTitleIn == null) || (sTitleIn.length() == 0)) {
			return null;
		}
		sProductTypeOut = sTitleIn.substring(0, 2);
		return sProductTypeOut;
	}

	public String parseLabelForProductType(String sTitleIn, String sTitleLabel) {
		String sProductTypeOut = null;
		int iEndModelIndex = 0;
		RdmDebug.debug("in parseLabelForProductType() with definition");
		if ((sTitleIn == null) || (sTitleIn.length() == 0)) {
			return null;
		}
		// The product type runs from the label start through the last M of the definition:
		// "MMLLVVA" gives two characters, and "MMMLLVVA" gives three.
		iEndModelIndex = sTitleLabel.lastIndexOf("M") + 1;
		/*
		 * Bios Label definitions that do not contain "M" must be validated so no out of bound exception is thrown at runtime
		 */
		if (iEndModelIndex<=0){
			return null;
		}
		sProductTypeOut = sTitleIn.substring(0, iEndModelIndex);

		return sProductTypeOut;
	}
	/**
	 * Fills placeholders %1 to %7 of INSERT_BIOSIMAGE_STATEMENT in order: template id, the literal
	 * text _Image_Base_Id_YYY, level, name, CMOS file, CMOS parameters and directory. The CMOS
	 * file is the recorded one when the flag is set, otherwise a search of sSourcePath. That
	 * source path must therefore be set first, by findLcReflsh or setSourcePath.
	 */
	public String composeSQLString(String sBiosLevel, String sBiosName, String sBiosDirectory,
			long iTemplateId) {
		String sBiosStatement = InputModConstants.INSERT_BIOSIMAGE_STATEMENT;
		String sCMOSFile_Input = "";
		String sCMOSFile_Parm = "";
		String sCMOSDescription = null;
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%1", new Long(
				iTemplateId).toString());
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%2",
				"_Image_Base_Id_YYY");
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%3", sBiosLevel);
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%4", sBiosName);
		//lcreflsh.bat files has cmos, but the disks with exe files must
		//be searched within the image directory
		if (isBCmosFile()) {
			sCMOSDescription = getCmosFile();
		}
		else {
			sCMOSDescription = findOtherCMosExe(sSourcePath);
		}
		// The flag is rewritten to match the outcome, and without a CMOS file both CMOS
		// placeholders become empty.
		if ( (sCMOSDescription) != null) {
			sCMOSFile_Input = sCMOSDescription;
			sCMOSFile_Parm = matchCMOSToParm(sCMOSFile_Input);
			bCmosFile = true;
		}
		else {
			sCMOSFile_Parm = sCMOSFile_Input = "";
			bCmosFile = false;
		}
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%5",
				sCMOSFile_Input);
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%6", sCMOSFile_Parm);
		sBiosStatement = RdmUtil.sqlSubstituteSubstring(sBiosStatement, "%7", sBiosDirectory);
		RdmDebug.debug("sStatement in BiosInputMod = " + sBiosStatement);
		return sBiosStatement;
	}

	/**
	 * Picks the command parameters from the lowercased file name. An lccmos.bat name gets just
	 * %CMOSFILE%. Names containing the first or second CMOS_EXE_TYPES entry get their own
	 * switches, and any other name gets the /LOAD: form. A null input yields an empty string.
	 */
	private final String matchCMOSToParm(String sCMOSFile_Input) {
		String sCMOSFile_Parm = "";
		if (sCMOSFile_Input != null) {
			sCMOSFile_Input = sCMOSFile_Input.toLowerCase();

			if (sCMOSFile_Input.indexOf("lccmos.bat") >= 0)
				sCMOSFile_Parm = "%CMOSFILE%";
						else {
							if (sCMOSFile_Input.indexOf(InputModConstants.CMOS_EXE_TYPES[0]) >= 0) {
								sCMOSFile_Parm = "%CMOSFILE% /UPDATE /NOREBOOT /QUIET";
							}
							else {
								if (sCMOSFile_Input.indexOf(InputModConstants.CMOS_EXE_TYPES[1]) >= 0) {
									sCMOSFile_Parm = "/R %CMOSFILE%";
								}
								else {
							   	sCMOSFile_Parm = "/LOAD: %CMOSFILE%";
								}
							}
						}	
		}
		return sCMOSFile_Parm;
	}

	private final String getCmosFile() {
		RdmDebug.debug("getCmosFile() -->> sComsFile is : " + sCMOSFile);
		return sCMOSFile;
	}
	/**
	 * Builds paths under sImageDirectory for the CMOS files to ship. An exe name gives one path; a
	 * null directory gives an empty list. A bat name adds its own path and then examines the exe
	 * entries of the shared diskette list, returning null when there are none.
	 */
	public ArrayList getCmosFile(String sImageDirectory) {
		ArrayList arrCmosFile = new ArrayList();
		String sTemp = null;
		if (sImageDirectory != null) {
			// Windows directories go through RdmUtil.appendBackSlash; elsewhere a slash is added
			// only if it is missing.
			if (File.separatorChar != '/') {
				sImageDirectory = RdmUtil.appendBackSlash(sImageDirectory);
			}
			else {
				if (!sImageDirectory.endsWith("/")) {
					sImageDirectory = sImageDirectory + '/';
				}
			}
			if (sCMOSFile.toLowerCase().endsWith("exe")) {
				arrCmosFile.add(sImageDirectory + sCMOSFile);
			}
			else
				if (sCMOSFile.toLowerCase().endsWith("bat")) {
					boolean bNormalIBMCmos = false;
					arrCmosFile.add(sImageDirectory + sCMOSFile);
					ArrayList arrlList = getExeList(arrlDisktteFiles);
					if ((arrlList == null) || (arrlList.isEmpty())) {
						return null;
					}
					String sCMosConstants[] = InputModConstants.CMOS_EXE_TYPES;
					for (int iTemp = 0; iTemp < sCMosConstants.length; ++iTemp) {
						// Each matching CMOS_EXE_TYPES name replaces the recorded name, so the
						// path added here is that exe under the image directory, once only. The
						// recorded name ends as the last exe matched.
						if (fndCMOSfile(arrlList, sCMosConstants[iTemp])) {
							sTemp = sImageDirectory + sCMOSFile;
							bNormalIBMCmos = true;
							if (!arrCmosFile.contains(sTemp)) {
								arrCmosFile.add(sTemp);
							}
						}
					}
					// Without any known CMOS executable, every exe entry from the diskette list is
					// added exactly as listed.
					if (bNormalIBMCmos == false) {
						for (int iTemp = 0; iTemp < arrlList.size(); ++iTemp) {
							sTemp = (String) arrlList.get(iTemp);
							arrCmosFile.add(sTemp);
							RdmDebug.debug("bNormalIBMCmos = false: " + sTemp);
						}
					}
				}
		}
		return arrCmosFile;
	}
	/**
	 * Joins the program and its option with one space, e.g. "flash2.exe /u".
	 */
	public static String composeLcReflshString(String sTitle, String sOptionVariable) {
		StringBuffer sbTemp = new StringBuffer();
		sbTemp.append(sTitle);
		sbTemp.append(" ");
		sbTemp.append(sOptionVariable);
		return sbTemp.toString();
	}

	//********** Other **************************///
	/*
	 * Supply the list of image type names and cache their ids.
	 */

	public ArrayList getImageTypeFromDB() {

		ArrayList arrImgTypList = new ArrayList();
		DBGetImageType dbBiosImageType = null;
		int i = 1;
		// Queries the image types of template 1. For each row in order, the name is either the
		// bundle text for the row's NLS key or the row's plain type name; it is mapped to the
		// numeric type in hmImgType and appended to the list. A repeated display name overwrites
		// the map entry but is still listed twice.
		ArrayList arrlDBList = templateManager
				.queryDb(
						"Select * from RdmImageType where templateId="
								+ 1,
						"com.ibm.rdm.template.bios.DBGetImageType");
		Assert.assertNotNull(arrlDBList);
		while (i <= arrlDBList.size()) {

			dbBiosImageType = (DBGetImageType) arrlDBList.get(i - 1);
			int iFlashImgType = dbBiosImageType.getImageType();
			String sImgNLSType = dbBiosImageType.getImageTypeNLSKey();
			if (sImgNLSType != "") {
				String sImageType = bios_RsrBundle.getMessage(sImgNLSType);
				Integer m1 = new Integer(iFlashImgType);
				hmImgType.put(sImageType, m1);
				arrImgTypList.add(sImageType);
			}
			else {
				sImgNLSType = dbBiosImageType.getImageTypeName();
				Integer m1 = new Integer(iFlashImgType);
				hmImgType.put(sImgNLSType, m1);
				arrImgTypList.add(sImgNLSType);
			}
			++i;
		}
		return arrImgTypList;
	}
	/*
	 * Returns the BiosImage row for the given image id.
	 */

	public DBGetBiosImage getImageInfoFromDB(int iRdmImage) {
		// The integer id is written straight into the query text, and only the first row is used;
		// an empty result makes get(0) throw IndexOutOfBoundsException.
		String sQueryString = "Select * from BiosImage where rdmImageId = " + new Integer(iRdmImage).toString() + " ;";
		ArrayList arrlImageInfo = templateManager.queryDb(sQueryString,
				"com.ibm.rdm.template.bios.DBGetBiosImage");
		Assert.assertNotNull(arrlImageInfo);
		return ( (DBGetBiosImage) arrlImageInfo.get(0));

	}

	/*
	 * Return a list of all files that are to be shipped to the server
	 * Exclude the InputModConstants.BIOS_FILE_TYPES_TO_DELETE and
	 * InputModConstants.BIOS_UNWANTED_FILE_SUBSTRINGS
	 * Note: makeLcReflsh(String sLcReflshFileName, String sOptionVariable) to be called seperately and added to this list.
	 */
 
 public ArrayList biosFileList(final String sImageDirectory) {
 	// The files come from the shared diskette list stored by pathIsGood; an empty listing gives an
 	// empty list rather than null.
 	ArrayList arrlBiosFileList = trimFilesFromDisk(sImageDirectory);
 	if (arrlBiosFileList == null) {
 		return new ArrayList();
 	}
 	return trimNextFromList(arrlBiosFileList);
 }
	/*
	 * Return a list of all files that are to be shipped to the server
	 * Exclude the InputModConstants.BIOS_FILE_TYPES_TO_DELETE and
	 * InputModConstants.BIOS_UNWANTED_FILE_SUBSTRINGS
	 * and add the generated lcreflsh.bat file to this list.
	 */
	public ArrayList biosFileList(String sImageDirectory, boolean bUpdate) {
		ArrayList arrlBiosFileList = biosFileList(sImageDirectory);
		String sOptionVariable = "/u";
		// If writing the generated batch file fails, null is returned for the whole list, not the
		// list without it.
		String sLcLine = makeLcReflsh("flash2.exe", sOptionVariable);

		if (sLcLine != null) {
			arrlBiosFileList.add(sLcLine);
		}
		else {
			return null;
		}
		return arrlBiosFileList;
	}
	/*
	 * Return a list of all files that are to be shipped to the server
	 * Exclude only the InputModConstants.BIOS_FILE_TYPES_TO_DELETE
	 */

	public ArrayList biosFileList(String sImageDirectory, String bUpdate) {
		ArrayList arrlBiosFileList = new ArrayList();
		// Returns null when the stored diskette list is empty.
		return trimFilesFromDisk(sImageDirectory);
	}

	/**
	 * An entry is kept unless its lowercased text contains one of BIOS_FILE_TYPES_TO_DELETE at a
	 * position after the first character. The constants are compared as given, without
	 * lowercasing. bFound is reset after each entry, so each entry is judged on its own.
	 */
	private final ArrayList trimFilesFromDisk(String sImageDirectory) {
		String sImageDir = null;
		int c = 0;
		boolean bFound = false;
		String sCopyForList = null;
		String sTypeToDelete[] = InputModConstants.BIOS_FILE_TYPES_TO_DELETE;
		ArrayList arrListFilesErased = new ArrayList();
		ArrayList arrListFromDisk = getDisktteFiles();
		if (arrListFromDisk.isEmpty()) {
			return null;
		}
		sImageDir = sImageDirectory;
		if (sImageDir != null) {
			sImageDir = RdmUtil.appendBackSlash(sImageDir);
		}
		for (int i = 0; i < arrListFromDisk.size(); ++i) {
			for (int iTemp = 0; iTemp < sTypeToDelete.length; ++iTemp) {
				sImageDir = sTypeToDelete[iTemp];
				sCopyForList = arrListFromDisk.get(i).toString();
				if (sCopyForList.toLowerCase().indexOf(sImageDir) > 0) {
					bFound = true;
					break;
				}
			}
			if (bFound == false) {
				arrListFilesErased.add(sCopyForList);
			}
			bFound = false;
		}
		return arrListFilesErased;
	}

	/**
	 * Runs one pass per unwanted substring, each pass copying the survivors of the previous pass
	 * into a new list, so an entry containing any substring, ignoring case, is dropped. With
	 * substrings "a" and "b" and entries x.txt, ab.x and b.y, pass one keeps x.txt and b.y, and
	 * pass two keeps x.txt.
	 */
	private final static ArrayList trimNextFromList(ArrayList arrArrayList) {
		String sUnwanted[] = InputModConstants.BIOS_UNWANTED_FILE_SUBSTRINGS;
		ArrayList arrFilesSaved = new ArrayList();
		String sUnwantedLowrCase = null;
		int c = 0;
		for (int i = 0; i < sUnwanted.length; ++i) {
			for (int iTemp = 0; iTemp < arrArrayList.size(); ++iTemp) {
				sUnwantedLowrCase = sUnwanted[i];
				String sTemp = arrArrayList.get(iTemp).toString();
				sTemp = sTemp.toLowerCase();
				if (sTemp.indexOf(sUnwantedLowrCase.toLowerCase()) < 0) {
					arrFilesSaved.add(arrArrayList.get(iTemp));
				}
				else {
					int p = 1;
				}

			}
			arrArrayList = arrFilesSaved;
			arrFilesSaved = new ArrayList();
		}
		return arrArrayList;
	}

	/**
	 * Returns null for an empty directory listing and otherwise an empty list; the listing itself
	 * is asserted non-null.
	 */
	public static ArrayList langOptionInBiosDisk(String sPath) {
		ArrayList lngOption = new ArrayList();
		ArrayList arrList = new ArrayList();
		arrList = IMFileSystem.listDirFile(sPath);
		Assert.assertNotNull(arrList);
		if (arrList.isEmpty()) {
			return null;
		}
		return lngOption;
	}
	public void setDisktteFiles(ArrayList arlFiles) {
		arrlDisktteFiles = arlFiles;
	}
	private final static ArrayList getDisktteFiles() {

		return (ArrayList) arrlDisktteFiles;
	}

	/*
	 * Writes lcreflsh.bat with the given flash command into %TEMP%\rdmtemp
	 * and returns the path of that file.
	 */
	public static String makeLcReflsh(String sLcReflshFileName, String sOptionVariable) {
		StringBuffer sbcLcReflshPath = null;
		String sTemp = null;
		String sDirectory = "\\rdmtemp";
		String sFileName = "lcreflsh.bat";
		if (sLcReflshFileName == null) {
			return null;
		}
		sLcReflshFileName = composeLcReflshString(sLcReflshFileName, sOptionVariable);
		//Make the dir to write the lcreflsh.bat
		try {
			sTemp = WinCommand.getEnvironVariable("TEMP");
		}
		catch (IOException e) {
			RdmDebug.debug("Error: trying to get system's TempDir failed.");
		}
		if (sTemp == null) {
			return null;
		}
		sbcLcReflshPath = new StringBuffer();
		sbcLcReflshPath.append(sTemp);
		sbcLcReflshPath.append(sDirectory);
		if (IMFileSystem.makeDir(sbcLcReflshPath.toString())) {
			if (!IMFileSystem.writeLineToFile(sFileName, sbcLcReflshPath.toString(),
					sLcReflshFileName, false)) {
				return null;
			}
		}
		else {
			RdmDebug.debug("Failed to create dir " + sbcLcReflshPath);
		}
		sbcLcReflshPath.append(File.separator);
		sbcLcReflshPath.append(sFileName);
		return sbcLcReflshPath.toString();
	}

	public boolean isBCmosFile() {
		return bCmosFile;
	}
	public void setBCmosFile(boolean bCmos) {
		bCmosFile = bCmos;
	}
	/*
	 * Waits for deleteMe.txt in the given directory, reads the volume name from it
	 * and deletes the file.
	 */

	public String parseForVolumeName(String sSourcePath) {
		String lookforFileName = sSourcePath + File.separator + "deleteMe.txt";
		String sVolumeName = null;
		int iCount = 0;
		try {
			while (!IMFileSystem.isFileReadable(lookforFileName)) {
				++iCount;
				Thread.sleep(1000);
			}
			RdmDebug.debug("iCount = " + iCount);
			//Caution the slowness depends upon the system.
			Thread.sleep(2000);
			FileReader fr = new FileReader(lookforFileName);
			BufferedReader br = new BufferedReader(fr);
			String record = null;
			while ( (record = br.readLine()) != null) {
				record.trim();
				StringTokenizer st = new StringTokenizer(record);
				while (st.hasMoreTokens()) {
					String sToken = st.nextToken();
					RdmDebug.debug(sToken);
					sToken.trim();
					//only the exact match will return true
					if (!"Volume".equalsIgnoreCase(sToken) || record.regionMatches(true, 23, "no label.", 0, 9)) {
						break;
					}
					StringTokenizer stLine = new StringTokenizer(record);
					while (stLine.hasMoreTokens()) {
						sToken = stLine.nextToken().toString();
						sToken.trim();
					}
					sVolumeName = sToken;
				}
				if ((sVolumeName) != null) {
					break;
				}
			}
			br.close();
			fr.close();
		}
		catch (IOException e) {

			RdmDebug.debug("Did not find the file deleteMe.txt on local tempdir.");
		}
		catch (InterruptedException ie) {
		}
		//clean up the directory
		RdmDebug.debug("Deleting the file...." + lookforFileName);
		// Deletion is repeated until the file is gone, and runs even when reading failed or the
		// sleep was interrupted.
		while (IMFileSystem.isFile(lookforFileName)) {
			IMFileSystem.deleteFile(lookforFileName);
		}
		return sVolumeName;
	}
	/*
	 * Waits for deleteMe.txt in the given directory, reads its first line as the
	 * volume name and deletes the file.
	 */

	public String parseForShortVolumeName(String sSourcePath) {
		String lookforFileName = sSourcePath + File.separator + "deleteMe.txt";
		String sVolumeName = null;
		int iCount = 0;
		try {
			while (!IMFileSystem.isFileReadable(lookforFileName)) {
				++iCount;
				Thread.sleep(1000);
			}
			RdmDebug.debug("iCount = " + iCount);
			//Caution the slowness depends upon the system.
			Thread.sleep(2000);
			FileReader fr = new FileReader(lookforFileName);
			BufferedReader br = new BufferedReader(fr);
			String record = br.readLine();
			if (record != null) {
				sVolumeName = record.trim();
			}
			br.close();
			fr.close();
		}
		catch (IOException e) {

			RdmDebug.debug("Did not find the file deleteMe.txt on local tempdir.");
		}
		catch (InterruptedException ie) {

			RdmDebug.debug("In BioInputModule: error with thread sleep.");
		}
		//clean up the directory
			RdmDebug.debug("Deleting the file...." + lookforFileName);
		while (IMFileSystem.isFile(lookforFileName)) {
			IMFileSystem.deleteFile(lookforFileName);
		}
		return sVolumeName;
	}

	/*
	 * return true if the biosLevel already exists in the db
	 */

	public boolean isBiosInDB(String sBiosLevel) {
		//quotes are doubled so the level cannot break out of the SQL literal
		String sQuery = "Select * from BiosImage where "

				+ "biosLevel"

				+ " ='"

				+ String.valueOf(sBiosLevel).replace("'", "''");
		ArrayList arrQuery = null;

		sQuery = sQuery + '\'';
		// The template manager is preferred, with the run action as fallback; when neither is set
		// the query result stays null and the level is reported absent. Any returned row counts as
		// present.
		if (templateManager != null) {
			arrQuery = templateManager
					.queryDb(sQuery, "com.ibm.rdm.template.bios.DBGetBiosImage");
		}
		else {
			if (runDbAction != null) {
				arrQuery = runDbAction.queryDb(sQuery,
						"com.ibm.rdm.template.bios.DBGetBiosImage");
			}
		}
		RdmDebug.debug("SQL statement " + sQuery);
		RdmDebug.debug("The arrayList returned from DB querry : " + arrQuery);
		//check the DB to see if the bios level has been used or associated with diskette for this machine type.
		if ( (arrQuery == null) || (arrQuery.isEmpty())) {
			return false;
		}
		return true;
	}

	/**
	 * Only prints the value in base 10, e.g. 255 gives "255".
	 */
	public String convertHexToDec(Long biosVerNum) {
		return Long.toString( biosVerNum.longValue(), 10);
	}

	/**
	 * Lower-case hex with no prefix, e.g. 255 gives "ff".
	 */
	public String convertDecToHex(Long biosVerNum) {
		return Long.toHexString(biosVerNum.longValue());
	}

	public boolean fndPOSCMOSFile(String sSourcePath) {
		String sLookForCmos = null;
		boolean bFound = false;
		// Path and name are joined with no separator, so sSourcePath needs a trailing one; on a
		// hit setCmosFile reduces the recorded name to lccmos.bat.
		sLookForCmos = sSourcePath + "lccmos.bat";
		if (IMFileSystem.isFile(sLookForCmos)) {
			setCmosFile(sLookForCmos);
			setBCmosFile(true);
			bFound = true;
		}
		return bFound;
	}
	/*
	 * Returns the diskette type code evaluated from the volume label
	 */
	public int evaluateDisketteType(String sTitleLabel, boolean bOverRide) {
		int iValidDisket = 4;
		String sLabelDef = "";

		if ( (sTitleLabel == null) || (sTitleLabel.length() <= 0)) {
			return 1;
		}
		if (!bOverRide) {
			if (isBiosInDB(sTitleLabel)) {
				return 2;
			}
		}
		String sMT = null;
		// An eleven-character label uses its first three characters as the properties key; other
		// labels use their first two.
		if (sTitleLabel.length() == 11) {
			sMT = sTitleLabel.substring(0, 3);
			iValidDisket = 7;
		}
		else {
			sMT = parseLabelForProductType(sTitleLabel);
		}
		if (sMT == null) {
			return 1;
		}
		Properties bios_Properties = loadBiosLabelDefinitionFile();
		// work with the Properties file here
		if (sTitleLabel.length() == 8) {
			sLabelDef = "MMLLVVAA";
		}
		else {
			sLabelDef = "MMLLVVA";
		}
		String sPropertyDef = bios_Properties.getProperty(sMT);
		if ( (sPropertyDef != null) && (sPropertyDef.length() > 0)) {
			sLabelDef = sPropertyDef.toUpperCase();
		}
		sProductType = parseLabelForProductType(sTitleLabel, sLabelDef);
		if (sProductType == null) { //no product type could be found based on the definition, use the one from the label
			sProductType = sMT;
		}
		sVersionLevel = parseLabelForVersion(sTitleLabel, sLabelDef);
		if (sVersionLevel == null) {
			return 6;
		}
		if (iValidDisket == 7) {
			// For example product 300 becomes K and version 12 becomes 21.
			sProductType = translateToPOSValue(sProductType);
			sVersionLevel = translateToPOSVersion(sVersionLevel);
		}
		if (sLabelDef.indexOf("N") > 0) { //if there is an N in the definition the we have a multi disk set
			return 3;
		}
		return iValidDisket;
	}

	public int getNumberOfVolumes() {
		return iNumberVolume;
	}
	public String getVersion() {
		return sVersionLevel;
	}
	public void setLongVersion(Long lVersion) {
		lVersionLevel = lVersion;
	}
	public void setVersion(String sVersion) {
		sVersionLevel = sVersion;
	}
	public void setMachineType(String sMachineTyp) {
		sProductType = sMachineTyp;
	}
	public String getMachineType() {
		return sProductType;
	}

	/*
	 * Load Properties File
	 */
	public Properties loadBiosLabelDefinitionFile(String sSrcDir) {
		Properties prop = new Properties();
		RdmDebug.debug("Source Dir is : " + sSrcDir);
		try {
			prop.load(new FileInputStream(sSrcDir));
		}
		catch (IOException e) {
			RdmDebug.debug(e.getMessage());
		}
		return prop;
	}

	/**
	 * The base comes from the panel given to setInit when there is one, else from RdmSystemValues;
	 * the file is base, local and FirmwareLabel.properties joined through RdmUtil.appendBackSlash.
	 */
	public Properties loadBiosLabelDefinitionFile() {
		//IMPORT the properties file
		String sBase = "";
		if (biosPanel == null) {
			sBase = RdmSystemValues.getBase();
		}
		else {
			sBase = biosPanel.getBasePathFromBasePanel();
		}
		sBase = RdmUtil.appendBackSlash(sBase);
		String sPathNameSep = RdmUtil.appendBackSlash(sBase + "local");
		String sFileName = sPathNameSep + "FirmwareLabel.properties";
		return loadBiosLabelDefinitionFile(sFileName);
	}

	public int getErrorReturned() {
		return iErrorReturn;
	}
	public void setErrorReturned(int iError) {
		iErrorReturn = iError;
	}
	public void resetErrorReturn() {
		iErrorReturn = 0;
	}
	private final String translateToPOSValue(String sType) {
		// Only "300", in any case, is translated; other types pass through unchanged.
		if (0 == sType.compareToIgnoreCase("300")) {
			sType = "K";
		}
		return sType;
	}
	/**
	 * Adds 9 to positive values and keeps zero; a null version gives "0", and non-numeric text
	 * throws NumberFormatException.
	 */
	private final String translateToPOSVersion(String sVersion) {
		Integer iVer = new Integer("0");
		if (sVersion != null) {
			iVer = Integer.valueOf(sVersion);
		}
		if (iVer.intValue() > 0) {
			iVer = new Integer(iVer.intValue() + 9);
		}
		return iVer.toString();
	}
	public void setSourcePath(String sSrcDir) {
		this.sSourcePath = sSrcDir;
	}

	/**
	 * Gives the fields their starting values, including the flash type table that readlcReflshFile
	 * needs; setInit later supplies the database route and bundle.
	 */
	private final void initialize() {
		sbList = new StringBuffer[4096];
		arrsFlashType = InputModConstants.BIOS_FLASH_TYPES;
		templateManager = null;
		bios_RsrBundle = null;
		hmImgType = new HashMap();
		sCMOSFile = null;
		bCmosFile = false;
		bDisketteGood = true;
		sSourcePath = "";
		iNumberVolume = 0;
		lVersionLevel = new Long(0x00);
		bLinux = false;
		runDbAction = null;
		iErrorReturn = 0;
	}

	public BiosInputMod() {
		//dumb init - call setInit later.
		initialize();
	}
}

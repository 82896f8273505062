/*
 * Reads and writes WCI image data through the TemplateManager's database calls and the file
 * helpers. It loads supported OS and OS language rows and turns them into display names, using the
 * WciNLS bundle when a row has an NLS key. It keeps name-to-id and id-to-name maps so later
 * lookups can go either way. It also checks and collects .pqi file names and builds DonorImage
 * insert and update SQL. After the constructor clears state, setInit must supply the
 * TemplateManager and helpers before any query; getDB_ONSupportedOS must run before
 * getOsTypeFromDB, and the two list-building methods must run before the map lookups.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.timinput.DBGetOSLang;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * Manages WCI (Windows Customization Installation) image data.
 */
public class WCI_InputMod {

	/**
	 * Localizes NLS keys from the OS rows; it stays null if the bundle cannot be found, so rows
	 * with a non-empty NLS key then need it set.
	 */
	private RDMResourceBundle wci_RsrBundle;
	
	ParseKeyValuePairFile parseFile;
	IMFileSystem imFileSystem;
	
	// Resources for DB access / FileSystem Access 
	protected TemplateManager templateManager;
	
	private ArrayList arrlDB_OSLang; // Array List for OS Lang
	private ArrayList arrlDB_SupportedOS; // Array List for Supported OS
	
	private HashMap hmOSLang; // local OSLang cache
	private HashMap hmOSType; // local OS Type cache
	/**
	 * Reverse of hmOSType, from OS type id to the display name chosen in getOsTypeFromDB.
	 */
	private HashMap hmIDToOSTypeStr; 
	
	// RDMImageID
	private long lImageId;
	
	// Holds main WCI image's .pqi file name. 
	private String sWCIPQIFile;
	
	/**
	 * Must be called after construction, since initialize leaves templateManager null and every
	 * query method dereferences it.
	 */
	public void setInit(TemplateManager templateMgr) {
	
		this.imFileSystem = new IMFileSystem();
		this.parseFile = new ParseKeyValuePairFile();
		
		Assert.assertNotNull(templateMgr);
		templateManager = templateMgr;
	
		try {
			// A missing bundle is swallowed here, leaving wci_RsrBundle as it was before the call
			// (null after construction).
			wci_RsrBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.wci.nls.WciNLS"); //$NON-NLS-1$
		} catch (MissingResourceException e) {
		}
		
	}
	
	/*
	 * Description		: Reads the donor image record for the given image id
	 * Method Name 		: getImageInfoFromDB
	 * Arguments 		: Integer Donor Image ID.
	 * Return 			: Object DBWCIImage
	 */
	public DBGetWCIImage getImageInfoFromDB (int nDonorRDMImageId) {
		
		String sqlStatement = "Select * from DonorImage where rdmImageId = " +
				new Integer(nDonorRDMImageId).toString() + " ;";
		// Rows come back as DBGetWCIImage objects; only the first is returned, so an empty result
		// makes get(0) throw IndexOutOfBoundsException.
		ArrayList imagesArray = templateManager.queryDb(sqlStatement, "com.ibm.rdm.template.wci.DBGetWCIImage");
		Assert.assertNotNull(imagesArray);
		return (DBGetWCIImage) imagesArray.get(0);
			
	}
	
	public String getOSTypeStrFromOSTypeID(int a_iOSType) {
		
		Integer osType = new Integer(a_iOSType);
		// Returns null for an unknown id, or for any id until getOsTypeFromDB has filled the map.
		return (String) hmIDToOSTypeStr.get(osType);
	}
	
	public ArrayList getOSLangFromDB(String a_ImageType) {
	    	
		DBGetOSLang dbWOL = null;
		ArrayList strArrOSLangNames = new ArrayList();
    	// Holds one name per row, so a 33rd row would index past the array.
    	String strArr[] = new String[32];	    // supports up to 32 os
    	
    	int pos = 1;
    	int size = 0;
    	    	
	   	ArrayList osLangs = templateManager.queryDb("Select * from WniOsLang",
								"com.ibm.rdm.tim.timinput.DBGetOSLang");
		Assert.assertNotNull(osLangs);
		// The raw rows are cached before mapping, so getDB_OSLang reflects the latest query even
		// if a later row fails.
		setDB_OSLang(osLangs); // Cache OSLangs from WniOsLang
	  	
		for (Iterator subNameList = osLangs.iterator(); subNameList.hasNext(); ) {
			dbWOL = (DBGetOSLang)subNameList.next();
			int os = dbWOL.getOsLang();			
			Integer osLang = new Integer(os);
			String osLangNLS = dbWOL.getOsLangNLSKey();	    	
		    
			// A row with an NLS key is shown by its localized text; a row with an empty key falls
			// back to its stored name. Either way the shown name maps to the row's language id.
			if (!"".equals(osLangNLS)) {
				String NLSString = wci_RsrBundle.getMessage(osLangNLS);
		        // Rows that produce the same name overwrite each other's id here, yet both names
		        // still go into the returned list.
		        hmOSLang.put(NLSString, osLang);
		        strArr[size] = NLSString;
			}
			else {
				String osLangName = dbWOL.getOsLangName();
				hmOSLang.put(osLangName, osLang);
				strArr[size] = osLangName;
			}
			size++;
		}
		
		for (int index = 0;  index < size; index++) {			
			// The list keeps the query's row order, matching the order in which the map was
			// filled.
			strArrOSLangNames.add(strArr[index].toString());
			RdmDebug.debug(index + " os name: " + strArr[index]);
		}

		return strArrOSLangNames;
	}

	public void setDB_OSLang(ArrayList a_DB_OSLang) {
		arrlDB_OSLang = a_DB_OSLang;
	}
	
	public ArrayList getDB_OSLang() {
		return arrlDB_OSLang;
	}

	public void setDB_SupportedOS(ArrayList a_DB_SupportedOS) {
		arrlDB_SupportedOS = a_DB_SupportedOS;
	}
	
	public ArrayList getDB_SupportedOS() {
		return arrlDB_SupportedOS;
	}
	
	public void getDB_ONSupportedOS() {
		ArrayList arrOS = templateManager.queryDb("Select * from WciSupportedOS",
				"com.ibm.rdm.template.wci.DBGetWCISupportedOS");
		Assert.assertNotNull(arrOS);
		// An empty result keeps the previous list, which is the empty list from initialize on
		// first use.
		if (!arrOS.isEmpty())
			setDB_SupportedOS(arrOS);
		else
			RdmDebug.debug("arrOS didn't get populated. Why?");
		
	}
	
	public ArrayList getOsTypeFromDB() {
		
		DBGetWCISupportedOS dbWOS = null;
		ArrayList strArrOSNames = new ArrayList();
    	String strArr[] = new String[32];	    // supports up to 32 os
    	
    	int pos = 1;
    	int size = 0;
    	
    	// Reads the cache filled by getDB_ONSupportedOS; without that call the list is empty and
    	// so is the result.
    	ArrayList arrOS = getDB_SupportedOS();
    	Assert.assertNotNull(arrOS);
	  	
		for (Iterator subNameList = arrOS.iterator(); subNameList.hasNext(); ) {
			
			dbWOS = (DBGetWCISupportedOS)subNameList.next();
			int os = dbWOS.getOsType();			
			Integer osType = new Integer(os);
			String osNLS = dbWOS.getOsNLSKey();
	    	
			if (!"".equals(osNLS)) {
				String NLSString = wci_RsrBundle.getMessage(osNLS);
		    	// Fills both directions at once, so getIDfromHashMap and getOSTypeStrFromOSTypeID
		    	// agree on each name.
		    	hmOSType.put(NLSString, osType);
		    	hmIDToOSTypeStr.put(osType, NLSString); 
		    	strArr[size] = NLSString;
			}
			else {
				String osName = dbWOS.getOsName();
				hmOSType.put(osName, osType);
				hmIDToOSTypeStr.put(osType, osName); 
				strArr[size] = osName;
			}
			size++;
		}
		
		for (int index = 0;  index < size; index++) {			
			strArrOSNames.add(strArr[index].toString());
			RdmDebug.debug(index + " os name: " + strArr[index]);
		}

		return strArrOSNames;
	}	
	
	/*
	 * Description		: Checks whether the file is a WCI .pqi image file
	 * 					  with an 8.3 style name, and records it as the main file.
	 */
	public boolean isWCIFile(String sFileName) {
		boolean bIsWCIImage = false;
		String sTempFileName = "";
		
		// Only the name returned by fndFile is tested, lowercased so ".PQI" also matches.
		sTempFileName = parseFile.fndFile(sFileName);
		sTempFileName = sTempFileName.toLowerCase();
		
		// Accepts at most 12 characters with ".pqi" after a non-empty base. The else below belongs
		// to the inner if. Example: "IMAGE01.PQI" becomes "image01.pqi", length 11, first dot at
		// 7, so it is accepted and stored lowercased.
		if (sTempFileName.indexOf(".pqi") > 0 && sTempFileName.length() <= 12)
			if (sTempFileName.indexOf(".") <= 8) {
				RdmDebug.debug("WCI InputMod... isWCIFile = " + sTempFileName );
				bIsWCIImage = true;
				setWCIMainFile(sTempFileName);				
			} else {
				RdmDebug.debug("WCI InputMod... WCIFile not found " + sTempFileName + " length() = " + 
						sTempFileName.indexOf(".")) ; 
			}
			
		return bIsWCIImage;
	}
	
	public ArrayList getWCIFiles(String a_FileName) {
		
		String sRelativePath = getRelativePath(a_FileName);
		ArrayList arrFileList = null;
		ArrayList arrGoodMatches = new ArrayList();
		String sFileListName = null;
		// get all files in this directory
		arrFileList = IMFileSystem.getFileList(sRelativePath);			
		
		// If the directory lists nothing, the passed name itself is the single result, even if it
		// does not exist.
		if ( (!arrFileList.isEmpty()) && (arrFileList.size() != 0) ) {					
			for (int j = 0; j < arrFileList.size(); j++) {
				sFileListName = null;
				sFileListName = (String) arrFileList.get(j);
									
				// Keeps every listed file sharing the base name, so "image01.pqi" also gathers
				// "IMAGE01.001" and the like.
				if (fileNameMatched(a_FileName, sFileListName)) {		
					arrGoodMatches.add(sFileListName);
				}
			}
			
		} else {
			// default case, use passed in file name
			arrGoodMatches.add(a_FileName);			
		}
		
		return arrGoodMatches;
	}
	
	// Compares the base names (before the first '.') ignoring case.
	private final boolean fileNameMatched(String a_fileName, String a_listedFileName) {
		
		String sTaskFile = "";
		String sListedFile = "";
		boolean bRet = false;		
		
		// Precondition: a_fileName must contain a dot, or substring(0, -1) throws.
		sTaskFile = a_fileName.substring(0, a_fileName.indexOf("."));
		// A listed name with no dot, or one starting with a dot, never matches.
		if (a_listedFileName.indexOf(".") > 0) {
			sListedFile = a_listedFileName.substring(0, a_listedFileName.indexOf("."));		
			if ((sTaskFile.length() > 0) && (sListedFile.length() > 0) && 
				(sTaskFile.compareToIgnoreCase(sListedFile) == 0)) {
				bRet = true;
			}
		}

		return bRet;
	}

	/*
	 * Description		: get relative path from passedFileName
	 * Method Name 		: getRelativePath
	 * Arguments 		: String sFilePath
	 * Return 			: String relative path
	 */	
	public String getRelativePath(String sFilePath) {
		
		return ParseKeyValuePairFile.fndPath(sFilePath);
		
	}
	
	/**
	 * a_Identity 0 looks up OS type and 2 looks up OS language; any other value, or a name not in
	 * the map, yields 0.
	 */
	public int getIDfromHashMap(String a_Name, int a_Identity) {
		int id = 0;
		String name = new String(a_Name);
		
		switch (a_Identity) {
			
			case 0:  // Client OS Name
				if (hmOSType.containsKey(a_Name))
					id = ((Integer) hmOSType.get(name)).intValue();
				break;
				
			case 2: // Client OS Lang
				if (hmOSLang.containsKey(a_Name))
					id = ((Integer) hmOSLang.get(name)).intValue();
				break;

			default:
				return 0;				
		}
		
		return id;
	}

	public String composeSQLString(Long a_id, Long a_ImageType, String a_ImageName, Long a_ImageSize) {
		String sqlStatement = InputModConstants.INSERT_WCIIMAGE_STATEMENT;
		
		// Record the next image id from DB
		long nextKey = templateManager.getNextTableKey("DonorImage");
		// Each call takes a fresh DonorImage key and overwrites lImageId, so getNextImageId
		// reports the key of the most recent statement.
		setNextImageId(nextKey);
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
				"%1", (new Long(nextKey)).toString());		
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
					"%2", "_Image_Base_Id_YYY");		
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
				"%3", a_id.toString());		
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
				"%4", a_ImageType.toString());		
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
				"%5", quoteSqlText(a_ImageName));
		sqlStatement = ParseKeyValuePairFile.sqlStatementSubstitution(sqlStatement,
				"%6", a_ImageSize.toString());
		
		RdmDebug.debug(sqlStatement);
		return sqlStatement;
	}
	
	// Doubles single quotes so the text stays inside its SQL string literal.
	private static String quoteSqlText(String a_Text) {
		// Null passes through unchanged; for example "it's" becomes "it''s".
		if (a_Text == null) return null;
		StringBuffer sb = new StringBuffer(a_Text.length() + 8);
		for (int i = 0; i < a_Text.length(); i++) {
			char c = a_Text.charAt(i);
			if (c == '\'') sb.append('\'');
			sb.append(c);
		}
		return sb.toString();
	}
	
	public void setNextImageId(long nextKey) {
		lImageId = nextKey;
	}

	public long getNextImageId() {
		return lImageId;
	}
	
	private final void setWCIMainFile(String a_sWCIPQIFile) {
		sWCIPQIFile = a_sWCIPQIFile;		
	}

	public String getWCIMainFile() {
		return sWCIPQIFile;		
	}
	
	// Returns false if any task references the image, true otherwise.
	public boolean doesImageBelongToTask(long a_ImageId) {
		
		String sqlStatement = "SELECT COUNT(ImageId) FROM TaskImage WHERE ImageId = " + String.valueOf(a_ImageId);
		
    	ArrayList tIdArray = templateManager.queryDb(sqlStatement,
				"com.ibm.rdm.base.DbColumnReturnSingleLong");

		// The count query returns a single row
		DbColumnReturnSingleLong tId = (DbColumnReturnSingleLong) tIdArray.get(0);
		// Only a count of exactly 0 yields true.
		if (tId.getValue() != 0) return false;
    	return true;
	}
	
	public void updateSysprepType(long a_SysprepType, long a_ImageId) {
		// Both values are numbers, so no quoting is needed; (3, 42) gives "UPDATE DonorImage SET
		// SysprepType = 3 WHERE rdmImageId = 42".
		String sqlStatement = "UPDATE DonorImage SET SysprepType = ";
		sqlStatement += a_SysprepType;
		sqlStatement += " WHERE rdmImageId = ";
		sqlStatement += a_ImageId;
								
		templateManager.updateDb(sqlStatement);
	}
	
	/**
	 * Gives every collection a fresh empty instance so lookups before loading return 0 or null
	 * instead of throwing on a missing map.
	 */
	private final void initialize() {
		
		wci_RsrBundle = null;
		templateManager = null;
		
		arrlDB_OSLang = new ArrayList(); 
		arrlDB_SupportedOS = new ArrayList(); 
		
		hmOSLang = new HashMap(); 
		hmOSType = new HashMap(); 
		hmIDToOSTypeStr = new HashMap();
		
		lImageId = 0;
		
		sWCIPQIFile = null;
	}

	public WCI_InputMod () {
		initialize();
	}
}

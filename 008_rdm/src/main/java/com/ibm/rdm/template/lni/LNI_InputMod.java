/*
 * Reads LNI template data for operating-system types, OS languages and image types from the
 * database through a TemplateManager. Each row becomes display text, taken from an NLS resource
 * bundle or from the row's own name, and the class keeps maps between that text and the numeric
 * IDs. Callers must run setInit before any query. The name-to-ID and ID-to-name lookups only
 * answer after the matching fill method (getOsTypeFromDB, getImageTypeFromDB or getOSLangFromDB)
 * has run. The supported-OS rows cached by getDB_ONSupportedOS feed the per-OS lookups and
 * isOSValid, which checks a tag file in the install source against those rows. Static helpers
 * parse time zone data from an ini file into a list shared by every instance and compose the
 * LniImage insert statement with a fresh table key.
 */
package com.ibm.rdm.template.lni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.TimConstants;
import com.ibm.rdm.tim.timinput.DBGetImageType;
import com.ibm.rdm.tim.timinput.DBGetOSLang;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.tim.timinput.TimeZoneParms;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LNI_InputMod implements TimConstants, LniTemplateConstants {
	/**
	 * Shared by every instance and by the static time zone parser. Entries are only ever appended,
	 * so repeated getTimeZoneInfo calls keep adding to the same list.
	 */
	private static ArrayList arrlTimeZone = new ArrayList();
	/**
	 * Holds the table key last drawn by composeSQLString, read back through getNextImageId.
	 */
	protected long lImageId;
	IMFileSystem imFileSystem;
	ArrayList arrlDB_SupportedOS;
	ArrayList arrlDB_OSLang;
	/**
	 * Filled by the fill methods: display text to ID for OS types, languages and image types, and
	 * ID back to display text for OS and image types. A later row with the same text or ID
	 * replaces the earlier mapping.
	 */
	private HashMap hmIDToOSTypeStr, hmOSType, hmOSLang, hmImgType, hmIDToImgTypeStr;
	/**
	 * Null until setInit loads it. The fill methods call getMessage on it whenever a row carries a
	 * non-empty NLS key.
	 */
	private RDMResourceBundle lni_RsrBundle;
	ParseKeyValuePairFile parseFile;

	protected TemplateManager templateManager;


	
	/**
	  * Initializes the helpers, the template manager and the NLS resource bundle.
	  * @param _tmplManagerIn the template manager used for database access
	  */
	public void setInit(TemplateManager _tmplManagerIn) {
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.setInit(TemplateManager), tmplManagerIn = '").append(
				_tmplManagerIn
			).append('\'').toString());
		// New helper objects are created on every call, so calling setInit again replaces the
		// earlier ones.
		this.imFileSystem = new IMFileSystem();
		this.parseFile = new ParseKeyValuePairFile();
		
		Assert.assertNotNull(_tmplManagerIn);
		this.templateManager = _tmplManagerIn;

		// CP-A: load the NLS bundle
		RdmDebug.debug("In setInit... CP-A");
			// The bundle returned by getBundle is cast to RDMResourceBundle, so a bundle of any
			// other class raises ClassCastException out of this method. A MissingResourceException
			// is only logged, and the field keeps its previous value, which is null right after
			// construction.
			try {
				// TODO: move this to constants
				this.lni_RsrBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle("com.ibm.rdm.template.lni.nls.LniNLS");
			} catch (MissingResourceException e) { 
				RdmDebug.debug( new StringBuffer( "MissingResouceException e=" ).append( e ).toString() );
			}

		if (TWGRas.isTraceRDM) RdmDebug.exit("LNI_InputMod.setInit(TemplateManager)");
	}

	/**
	 * Reverse lookup from image type ID to display text. It returns null until getImageTypeFromDB
	 * has put that ID into the map.
	 */
	public String getImgTypeStrFromImgTypeID( int _iImageType ) {
		Integer i = new Integer( _iImageType );
		return (String) this.hmIDToImgTypeStr.get( i );
	}


	

	/**
	 * Queries the image type rows, turns each into display text and records text and ID in both
	 * image maps. The display texts are returned in the order the database returned the rows.
	 */
	public ArrayList getImageTypeFromDB(){
		if (TWGRas.isTraceRDM) RdmDebug.entry("LNI_InputMod.getImageTypeFromDB()");
		ArrayList  list = null;
		// Only 32 slots exist, so a 33rd row makes the assignment inside the loop throw
		// ArrayIndexOutOfBoundsException.
		String [] osList = new String[32];
		list = new ArrayList();
		String sqlStatement = null;
		int count = 0;
		int iImageType = 1;
		int iDBIndex = 0;
		DBGetImageType dbLNIImageType;	
		ArrayList arrImageType = null;

		//parse dbString to execute QueryDB here:
		sqlStatement = "Select * from RdmImageType where templateId=5"; 		
				
			/*Executes DB Query.  The last parameter is the class name of the
			 * objects the result rows are mapped to.
			 */
			arrImageType = templateManager.queryDb(sqlStatement, "com.ibm.rdm.tim.timinput.DBGetImageType");
			
			Assert.assertNotNull(arrImageType);

			Iterator objs = arrImageType.iterator();
			RdmDebug.debug("In getImageTypeFromDB... CP-A");
			
			while( objs.hasNext() ) {
				RdmDebug.debug("In getImageTypeFromDB... CP-B");
				dbLNIImageType = (DBGetImageType) objs.next();
				RdmDebug.debug("In getImageTypeFromDB... CP-B1");
				iImageType = dbLNIImageType.getImageType();
				RdmDebug.debug("In getImageTypeFromDB... CP-B2");
				String sImageType_key = dbLNIImageType.getImageTypeNLSKey();
				RdmDebug.debug(new StringBuffer("Image Name (key): ").append(sImageType_key).toString());
				RdmDebug.debug("In getImageTypeFromDB... CP-C");
				// A non-empty NLS key picks the text from the bundle, and an empty key falls back
				// to the row's stored name. For example, a row with ID 2 whose key resolves to
				// text T yields hmImgType T→2 and hmIDToImgTypeStr 2→T.
				if (!"".equals(sImageType_key)) {
					String tempImageType = lni_RsrBundle.getMessage(sImageType_key);
					Integer i = new Integer( iImageType );
					hmImgType.put(tempImageType, i);
					hmIDToImgTypeStr.put(i, tempImageType);
					osList[count] = tempImageType;
				}
				else
				{
					RdmDebug.debug("In getImageTypeFromDB... CP-F");
					String strTempTypeName = dbLNIImageType.getImageTypeName();
					Integer i = new Integer( iImageType );
					hmImgType.put(strTempTypeName, i);
					hmIDToImgTypeStr.put(i, strTempTypeName);
					osList[count] = strTempTypeName;
					RdmDebug.debug("In getImageTypeFromDB... CP-G");
				}
				count++;
				RdmDebug.debug("In getImageTypeFromDB... CP-H");
			}
		
		RdmDebug.debug("In getImageTypeFromDB... CP-I");
		// Copies only the slots filled above, since count equals the number of rows read.
		for(int i = 0; i < count; i++){
			list.add (osList[i].toString());
			RdmDebug.debug( new StringBuffer( )
						.append(i).append(" os name: ").append(osList[i]).toString());
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getImageTypeFromDB(), value returned = '").append(
				list
			).append('\'').toString());
		return list;
	}

	/**
	 * The ID is appended to the query text, so ID 17 gives "Select * from LniImage where
	 * rdmImageId = 17 ;". Only the first row is returned, and an empty result makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public DBGetLniImageType getImageInfoFromDB( int _iImageIDIn ){
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getImageInfoFromDB(int), iImageIDIn = '").append(
				_iImageIDIn
			).append('\'').toString());
		String sqlStatement = null;
		ArrayList  arrImageType = null;
		DBGetLniImageType dbLNIImageType;

		sqlStatement = "Select * from LniImage where rdmImageId = "+ new Integer(_iImageIDIn).toString() + " ;"; 
		RdmDebug.debug(new StringBuffer("SQL statement =").append(sqlStatement).toString());
			arrImageType = templateManager.queryDb(sqlStatement, "com.ibm.rdm.template.lni.DBGetLniImageType");
			Assert.assertNotNull(arrImageType);
			dbLNIImageType = (DBGetLniImageType) arrImageType.get(0);

		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getImageInfoFromDB(int), value returned = '").append(
				dbLNIImageType
			).append('\'').toString());
		return dbLNIImageType;
	}
	
	
	/**
	 * The query is fixed text and reads every language row. The whole result is cached through
	 * setDB_OSLang for getLangTextStringFrDB, and then hmOSLang is filled with text→ID only, since
	 * languages have no reverse map.
	 */
	public ArrayList getOSLangFromDB(String _sOSType){
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getOSLangFromDB(String), sOSType = '").append(
				_sOSType
			).append('\'').toString());
		ArrayList  arrOSLang = null;
		ArrayList  list = null;
		String sqlStatement = null;
		int iTmpOSLang, iOSLang;
		DBGetOSLang dbLNIOSLang;	
		list = new ArrayList();
		String [] osList = new String[32];
		int count = 0;
		
		sqlStatement = "Select * from LniOsLang";
				/*
				 * Executes DB Query.  The last parameter is the class name of the
				 * objects the result rows are mapped to.
				 */
				arrOSLang = templateManager.queryDb(sqlStatement, "com.ibm.rdm.tim.timinput.DBGetOSLang");
				try {
					Assert.assertNotNull(arrOSLang);
					// Caching happens before any row is converted, so the cache holds the raw
					// DBGetOSLang rows, not display texts.
					setDB_OSLang( arrOSLang );	
				}
				catch ( NullPointerException e) {
					RdmDebug.debug("NPE @ LNI_InputMod +179");
				}	
				RdmDebug.debug("No NPE @ LNI_InputMod +181");	

				Iterator objs = arrOSLang.iterator();
				RdmDebug.debug(new StringBuffer("SDSGDMF: ").append( arrOSLang.size()).toString());

				while( objs.hasNext() )
				{
					dbLNIOSLang = (DBGetOSLang) objs.next();
					iOSLang=dbLNIOSLang.getOsLang();
					RdmDebug.debug(new StringBuffer("LIM+207 ilang: ").append(iOSLang).toString());
					Integer i = new Integer(iOSLang);
					String tempOsLang;
					String temp = dbLNIOSLang.getOsLangNLSKey();
					RdmDebug.debug("No NPE @ LNI_InputMod +191");
					// Same rule as for image types: an NLS key gives bundle text, and an empty key
					// gives the stored language name. The 32-slot array has the same limit on the
					// number of rows.
					if(!"".equals(temp)){
						tempOsLang = lni_RsrBundle.getMessage(temp);
						hmOSLang.put(tempOsLang, i);
						osList[count] = tempOsLang;
						RdmDebug.debug("LIM +221");
					}
					else
					{
						tempOsLang = dbLNIOSLang.getOsLangName();
						RdmDebug.debug("LIM +226");
						hmOSLang.put(tempOsLang, i);
						osList[count] = tempOsLang;
					}
					count++;
				}
				iTmpOSLang = 1;
				RdmDebug.debug("No NPE @ LNI_InputMod +209");
				for(int i = 0; i < count; i++){
					list.add (osList[i].toString());
					RdmDebug.debug( new StringBuffer( )
								.append(i).append(" os name: ").append(osList[i]).toString());
				}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getOSLangFromDB(String), value returned = '").append(
				list
			).append('\'').toString());
		return list;
	}

	
	/**
	 * Stores the list object itself, so later scans see any change the caller makes to it.
	 */
	public void setDB_OSLang(ArrayList _arrlDB_OSLang){
		arrlDB_OSLang =_arrlDB_OSLang;
	}
	public ArrayList getDB_OSLang(){
		return arrlDB_OSLang;
	}

	/**
	 * Within this class only getDB_ONSupportedOS sets this. Every per-OS lookup below scans what
	 * is stored here instead of querying again.
	 */
	public void setDB_SupportedOS(ArrayList _arrlDB_SupportedOS){
		arrlDB_SupportedOS =_arrlDB_SupportedOS;
	}
	public ArrayList getDB_SupportedOS(){
		return arrlDB_SupportedOS;
	}



	
	/**
	  * Returns the given path unchanged.
	  * @param _sFullPath
	  * @return String
	  */
	 public String getRelativePath(String _sFullPath) {
		 return _sFullPath;
	 }
	
	/**
	 * Must run before getOsTypeFromDB, getKnownExecutable, getSetupArgument, getOSNamefromDB,
	 * getPredefinedSourcePathDB, getValidationTagFileDB, getProductTextStringFrDB and isOSValid,
	 * which all read this cache. When the result is empty, the cache is not touched, so rows from
	 * an earlier successful call stay in place.
	 */
	public void getDB_ONSupportedOS(){
		if (TWGRas.isTraceRDM) RdmDebug.entry("LNI_InputMod.getDB_ONSupportedOS()");
		String sqlStatement = null;
		ArrayList arrOS=null;

		sqlStatement = "Select * from LniSupportedOS";		

				/* 
				 * Executes DB Query.  The last parameter is the class name of the
				 * objects the result rows are mapped to.
				 */
				arrOS = templateManager.queryDb(sqlStatement, "com.ibm.rdm.template.lni.DBGetLniOsType");

				Assert.assertNotNull(arrOS);
				// An empty supported-OS table is reported to the caller as an exception.
				if ( !arrOS.isEmpty() ) 
					setDB_SupportedOS( arrOS );
				else
				{
					RdmDebug.debug("LIM+276 arrOS didn't get populated. Why?");
					throw new IllegalStateException("No supported operating systems found");
				}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LNI_InputMod.getDB_ONSupportedOS()");
	}
	
	
	/**
	 * Builds the OS display list from the cached supported-OS rows without a new query. It fills
	 * hmOSType and hmIDToOSTypeStr the same way image types are handled, and it has the same
	 * 32-row limit.
	 */
	public ArrayList getOsTypeFromDB(){
		if (TWGRas.isTraceRDM) RdmDebug.entry("LNI_InputMod.getOsTypeFromDB()");
		ArrayList  arrOS = null;
		ArrayList  list = null;
		String [] osList = new String[32];
		list = new ArrayList();
		int count = 0;
		int iOSType;
		DBGetLniOsType dbLniOsType;	
		arrOS = getDB_SupportedOS();
		Assert.assertNotNull(arrOS);
		Iterator objs = arrOS.iterator();

		while( objs.hasNext() )
		{
			dbLniOsType = (DBGetLniOsType) objs.next();
			iOSType=dbLniOsType.getOsType();

			Integer i = new Integer(iOSType);
			String tempName;
			String tempKey = dbLniOsType.getOsNLSKey();
			if(!"".equals(tempKey)){
				tempName = lni_RsrBundle.getMessage(tempKey);
				hmOSType.put(tempName, i);
				hmIDToOSTypeStr.put(i, tempName);
				osList[count] = tempName;
			}
			else
			{
				tempName = dbLniOsType.getOsName();
				hmOSType.put(tempName, i);
				hmIDToOSTypeStr.put(i, tempName);
				osList[count] = tempName;
			}
			count++;
		}

		for(int i = 0; i < count; i++){
			list.add (osList[i].toString());
			RdmDebug.debug( new StringBuffer( ).
				append(i).append(" os name: ").
				append(osList[i]).toString());
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getOsTypeFromDB(), value returned = '").append(
				list
			).append('\'').toString());
		return list;
	}

	/**
	 * Scans the cached rows in order for the first one whose OS type equals the argument and
	 * returns its setup tag file. It returns null when no row matches.
	 */
	public String getKnownExecutable(int _osTypeIn ){
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getKnownExecutable(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
			
    	// get OS array from DB, so we can get hardcoded information, namely supported architecture descriptions
		String result = null;
		ArrayList arrayTypeOS;
		DBGetLniOsType tempOsTypeObj;

		arrayTypeOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayTypeOS);
		Iterator objs = arrayTypeOS.iterator();
		while( objs.hasNext() ){
			tempOsTypeObj = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOsTypeObj.getOsType() )
			{
				result = tempOsTypeObj.getSetuptagFile();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getKnownExecutable(int), value returned = '").append(
				result
			).append('\'').toString());

		return result;
	}


	/**
	 * Same first-match scan as getKnownExecutable, returning the row's setup argument, or null
	 * when no row has that OS type.
	 */
	public String getSetupArgument( int _osTypeIn )
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getSetupArgument(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());

    	// get OS array from DB, so we can get hardcoded information, namely supported architecture descriptions
		String tempStr = null;
		ArrayList arrayTypeOS;
		DBGetLniOsType tempOsTypeObj;

		arrayTypeOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayTypeOS);
		Iterator objs = arrayTypeOS.iterator();
		while( objs.hasNext() )
		{
			tempOsTypeObj = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOsTypeObj.getOsType() )
			{
				tempStr = tempOsTypeObj.getSetupArgument();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getSetupArgument(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;
	}

	/**
	 * Returns the name stored in the row, not the NLS display text kept in hmIDToOSTypeStr.
	 */
	public String  getOSNamefromDB( int _osTypeIn )
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getOSNamefromDB(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
			
		// get OS array from DB, so we can get hardcoded information, namely supported architecture descriptions
		String tempStr = null;
		ArrayList arrayTypeOS;
		DBGetLniOsType tempOsTypeObj;

		arrayTypeOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayTypeOS);
		Iterator objs = arrayTypeOS.iterator();
		while( objs.hasNext() )
		{
			tempOsTypeObj = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOsTypeObj.getOsType() )
			{
				tempStr = tempOsTypeObj.getOsName();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getOSNamefromDB(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;
	}

	/**
	 * The source path found here becomes the middle part of the tag file path built in isOSValid.
	 */
	public String getPredefinedSourcePathDB( int _osTypeIn )  
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getPredefinedSourcePathDB(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
			
    	// get OS array from DB, so we can get hardcoded information, namely supported architecture descriptions
		String tempStr = null;
		ArrayList arrayTypeOS;
		DBGetLniOsType tempOsTypeObj;

		arrayTypeOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayTypeOS);
		Iterator objs = arrayTypeOS.iterator();
		while( objs.hasNext() )
		{
			tempOsTypeObj = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOsTypeObj.getOsType() )
			{
				tempStr = tempOsTypeObj.getSourcePath();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getPredefinedSourcePathDB(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;

	}	
	
	/**
	 * isOSValid treats an empty string from this lookup as a failed check.
	 */
	public String getValidationTagFileDB( int _osTypeIn )
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getValidationTagFileDB(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
			
    	// get OS array from DB, so we can get hardcoded information, namely supported architecture descriptions
		String tempStr = null;
		ArrayList arrayTypeOS;
		DBGetLniOsType tempOsTypeObj;

		arrayTypeOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayTypeOS);
		Iterator objs = arrayTypeOS.iterator();
		while( objs.hasNext() )
		{
			tempOsTypeObj = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOsTypeObj.getOsType() )
			{
				tempStr = tempOsTypeObj.getValidationTagFile();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getValidationTagFileDB(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;
	}	
	
/**
 * Reads the validation tag file below the source path and checks its product
 * and localization entries against the values stored in the DB.
 */ 
	public boolean isOSValid( int _iOSType, String _sSrcPath, String _sOSLangIn) 
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.isOSValid(int, String, String), iOSType = '").append(
				_iOSType
			).append("', sSrcPath = '").append(
				_sSrcPath
			).append("', sOSLangIn = '").append(
				_sOSLangIn
			).append('\'').toString());
			
		ParseKeyValuePairFile parseFile;
		String sPredefinedVersion, sPredefinedPath, sProductText, sLocalization, sFilePath=null;

		// The two DB lookups below end the check early only when they return an empty string.
		sProductText = null;
		sLocalization = null;

		// get validation tag file name from DB
		if ( "".equals(sPredefinedVersion = getValidationTagFileDB( _iOSType )) )
		{
			if (TWGRas.isTraceRDM) RdmDebug.exit(
				"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
			return false;
		}

		// get predefined source path from DB
		if ( "".equals(sPredefinedPath = getPredefinedSourcePathDB( _iOSType )) )
		{
			if (TWGRas.isTraceRDM) RdmDebug.exit(
				"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
			return false;
		}
		
		// Example with "/" as separator: source "/cd", predefined path "w2k" and tag file
		// "tag.ini" give "/cd/w2k/tag.ini".
		sFilePath = _sSrcPath + File.separator + sPredefinedPath  + File.separator + sPredefinedVersion;
		if ( IMFileSystem.isFileReadable( sFilePath ) )
		{
			parseFile = new ParseKeyValuePairFile();
			// Reads key "Product" in section "Product Specification" and compares it, ignoring
			// case, with the product text of the same supported-OS row.
			if ( (sProductText = parseFile.getProfileValue( sFilePath, "Product Specification", "Product" )) != null)
			{
				if (sProductText.compareToIgnoreCase( getProductTextStringFrDB( _iOSType ) ) == 0)
				{
					// A missing Localization entry or one that differs, ignoring case, gives
					// false. The expected value comes from getLangTextStringFrDB, which matches
					// the OS type number against each cached language row's number, so
					// getOSLangFromDB must have filled that cache first.
					sLocalization = parseFile.getProfileValue( sFilePath, "Product Specification", "Localization" );
					if ( sLocalization == null || sLocalization.compareToIgnoreCase( getLangTextStringFrDB( _iOSType ) ) != 0)
					{
						if (TWGRas.isTraceRDM) RdmDebug.exit(
							"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
						return false;
					}
	
					if (TWGRas.isTraceRDM) RdmDebug.exit(
						"LNI_InputMod.isOSValid(int, String, String), value returned = 'true'");
					return true;
				}
				else
				{
					if (TWGRas.isTraceRDM) RdmDebug.exit(
						"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
					return false;
				}
			}
			else
			{
				if (TWGRas.isTraceRDM) RdmDebug.exit(
					"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
				return false;
			}
		}
		else
		{
			if (TWGRas.isTraceRDM) RdmDebug.exit(
				"LNI_InputMod.isOSValid(int, String, String), value returned = 'false'");
			return false;
		}
	}

	
	/**
	 * Scans the language rows cached by getOSLangFromDB for the first whose language number equals
	 * the argument. It returns that row's stored name, or null when none matches.
	 */
	public String getLangTextStringFrDB(int _osTypeIn) 
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getLangTextStringFrDB(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
		String tempStr = null;
		ArrayList arrayOSLang;
		DBGetOSLang lniOSLangObj;

		arrayOSLang = getDB_OSLang();
		Assert.assertNotNull(arrayOSLang);
		Iterator objs = arrayOSLang.iterator();
		while( objs.hasNext() )
		{
			lniOSLangObj = (DBGetOSLang) objs.next();
			if ( _osTypeIn == lniOSLangObj.getOsLang() )
			{
				tempStr = lniOSLangObj.getOsLangName();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getLangTextStringFrDB(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;
	}

	/**
	 * Returns the product text of the first matching supported-OS row. isOSValid compares it with
	 * the tag file's Product entry.
	 */
	public String getProductTextStringFrDB( int _osTypeIn ) 
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getProductTextStringFrDB(int), osTypeIn = '").append(
				_osTypeIn
			).append('\'').toString());
		String tempStr = null;
		ArrayList arrayOS;
		DBGetLniOsType tempOs;

		arrayOS = getDB_SupportedOS();
		Assert.assertNotNull(arrayOS);
		Iterator objs = arrayOS.iterator();
		while( objs.hasNext() )
		{
			tempOs = (DBGetLniOsType) objs.next();
			if ( _osTypeIn == tempOs.getOsType() )
			{
				tempStr = tempOs.getProductText();
				break;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getProductTextStringFrDB(int), value returned = '").append(
				tempStr
			).append('\'').toString());
		return tempStr;
	}
	

	public void setLNI_DBParam(String _key, String _value)
	{
	}
	
	
	/**
	 * Selector 0 reads the OS type map, 1 the image type map and then the language map, and 2 the
	 * language map. Any other selector returns 0 at once. A key absent from the map consulted
	 * leaves the result at 0.
	 */
	public int getIDfromHashMap( String _sInput, int _iValue )
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getIDfromHashMap(String, int), sInput = '").append(
				_sInput
			).append("', iValue = '").append(
				_iValue
			).append('\'').toString());
		int iRetValue = 0;
		// A null input throws NullPointerException here, before any map is consulted.
		String key = new String( _sInput );
		switch (_iValue)
		{
			case 0:
				if (hmOSType.containsKey( _sInput))
					iRetValue = ((Integer) hmOSType.get(key)).intValue();
				break;
			// Example: with selector 1, text mapped to 4 in hmImgType and to 7 in hmOSLang returns
			// 7, because the language lookup runs afterwards and overwrites iRetValue.
			case 1:
				if (hmImgType.containsKey( _sInput ))
					iRetValue = ((Integer) hmImgType.get(key)).intValue();
				// falls through to the language lookup
			case 2:
				if (hmOSLang.containsKey( _sInput ))
					iRetValue = ((Integer) hmOSLang.get(key)).intValue();
			break;

			default:
			{
				if (TWGRas.isTraceRDM) RdmDebug.exit(
					"LNI_InputMod.getIDfromHashMap(String, int), value returned = '0'");
				return 0;
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.getIDfromHashMap(String, int), value returned = '").append(
				iRetValue
			).append('\'').toString());
	return iRetValue;
	}
	
	/**
	 * Reverse OS lookup, returning null until getOsTypeFromDB has put that ID into the map.
	 */
	public String getOSTypeStrFromOSTypeID( int _iOSType ) {
		Integer i = new Integer( _iOSType );
		return (String) this.hmIDToOSTypeStr.get( i );
	}
	
	
	/**
	 * Splits the pattern on File.separator and appends each token that does not already occur
	 * anywhere in the input path. With "/" as separator, input "/src" and pattern "lni/w2k" give
	 * "/src/lni/w2k", while input "/src/lni" appends only "w2k".
	 */
	public StringBuffer validatePathString( String _sInPath, String _sPattern )
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.validatePathString(String, String), sInPath = '").append(
				_sInPath
			).append("', sPattern = '").append(
				_sPattern
			).append('\'').toString());
		ParseKeyValuePairFile parseFile;
		StringBuffer szTempStr = new StringBuffer();
		StringTokenizer szPattern;
		
		String sTempStr;

		szTempStr.append(
			ParseKeyValuePairFile.stripOffExtraCharsEnd( _sInPath, File.separator ) );

		parseFile = new ParseKeyValuePairFile(); 
		szPattern = new StringTokenizer(parseFile.stripOffExtraChars( _sPattern, File.separator) , File.separator);

		while (szPattern.hasMoreTokens())
		{
			sTempStr = szPattern.nextToken();
			// Containment is a plain substring test, so a token such as "ln" counts as present in
			// "/src/lni" and is not appended.
			if ( _sInPath.indexOf( sTempStr ) < 0 )
			{
				szTempStr.append(File.separator);
				szTempStr.append(sTempStr);
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.validatePathString(String, String), value returned = '").append(
				szTempStr
			).append('\'').toString());
		return szTempStr;
	}

	public void setNextImageId( long _lImageId ) {
		lImageId = _lImageId;
	}

	public long getNextImageId()
	{
		return lImageId;
	}

	/**
	 * Returns the insert statement for the LniImage table based on the operating system type,
	 * together with the generated image title.
	 */
	public String[] composeSQLString ( Long _lOsType ){
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.composeSQLString(Long), lOsType = '").append(
				_lOsType
			).append('\'').toString());
		String sqlStatement = null;
		String alteredSqlStatement;
		String rdmImageId = null;
		long renewedLImageId;
		String [] stringBuff = null;
		stringBuff = new String [2];
		sqlStatement = InputModConstants.INSERT_LNIIMAGE_STATEMENT;
		// The title is "Lni--" followed by the current time in milliseconds, so two calls in the
		// same millisecond produce the same title.
		rdmImageId = new StringBuffer("Lni--").append(
			System.currentTimeMillis() ).toString();
		// Each call draws a new key for the LNIImage table. Storing it lets getNextImageId return
		// the key used in this statement.
		renewedLImageId = this.templateManager.getNextTableKey("LNIImage");
		setNextImageId( renewedLImageId );
		// The placeholders are filled in order: %1 with the new key, %2 with a fixed literal, %3
		// with the OS type and %4 with the title. For example, key 42 and OS type 3 put "42" and
		// "3" into the statement.
		alteredSqlStatement 
			= ParseKeyValuePairFile.sqlStatementSubstitution( sqlStatement, 
				"%1",
				(new Long(renewedLImageId).toString()) );
		alteredSqlStatement 
			= ParseKeyValuePairFile.sqlStatementSubstitution( alteredSqlStatement, 
				"%2", "_Image_Base_Id_YYY" );
		// A null OS type throws NullPointerException at toString.
		alteredSqlStatement 
			= ParseKeyValuePairFile.sqlStatementSubstitution( alteredSqlStatement, 
				"%3", _lOsType.toString() );
		alteredSqlStatement 
			= ParseKeyValuePairFile.sqlStatementSubstitution( alteredSqlStatement, 
				"%4", rdmImageId );
		// Element 0 carries the finished statement and element 1 the title, so callers must read
		// them by position.
		stringBuff[0] = alteredSqlStatement;
		stringBuff[1] = rdmImageId;
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			new StringBuffer("LNI_InputMod.composeSQLString(Long), value returned = '").append(
				stringBuff
			).append('\'').toString());
		return stringBuff;
	}


/**
 * Converts an int to an Integer.
 */
	public static Integer convertoInteger( int _iIn ){
	    return new Integer (_iIn);
	}



/**
 * Reads the time zone information from an ini file.
 * The given section is searched first; matching lines provide the display key
 * (the text between the two '%' symbols) and the time zone index (the text after
 * the last comma). Afterwards the w2k section is searched for the collected keys
 * and the text to the right of '=' is stored as the description.
 *
 * @param _srcPath FULL path for time.ini file contained in pre-defined source directory
 * @param _section section name to search, must match within the file
 * @param _pattern pattern matched against each line of the section
 * @return 1 on success, -1 if the file could not be read
 */
	public static int getTimeZoneInfo(String _srcPath, String _section, String _pattern) {
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.getTimeZoneInfo(String, String, String), sSrcPath = '").append(
				_srcPath
			).append("', sSection = '").append(
				_section
			).append("', sPattern = '").append(
				_pattern
			).append('\'').toString());
			
		ArrayList  list;
		list = new ArrayList();
		BufferedReader reader = null;
		boolean bExitSearch = false ;
		int iStatus = 0;
		String str_line = null;
		String timeZone = null;
		// The display names of the time zone are saved in an array list.
        // The array list is used to match the time zones in the w2k section.
		// The timezone indices are saved in the parse object.
		String displayName = null;   // time zone name as it is diplayed
		String timeIndex = null;     // time zon index given in the ini file

		RdmDebug.debug(new StringBuffer("Src Path = ").append(_srcPath).append(" pattern =").append(_pattern).toString());
		try {
			// After this point an IOException from opening or reading the file leads to the catch
			// block and a return of -1.
			reader = new BufferedReader(new FileReader(_srcPath));
			if (reader == null) {
				reader.close();
				RdmDebug.debug( "Error reading file." );
				if (TWGRas.isTraceRDM) RdmDebug.exit(
					"LNI_InputMod.getTimeZoneInfo(String, String, String), value returned = '-1'");
				return -1;
			}
			// Reads lines until verifySectionName accepts one. If the section never appears, every
			// later readLine gives null, nothing is added and the method still returns 1.
			str_line = reader.readLine();
			// loop for searching through the file until the requested section is found
			while ( bExitSearch !=true && str_line != null ) {
				// Verify section
				if (new ParseKeyValuePairFile().verifySectionName(str_line, _section) == true) 
					bExitSearch = true;
				else
				   str_line = reader.readLine();
			}
			// The line after the section header is the first line of the section body.
			str_line = reader.readLine();
			// Reads the section body up to the next line starting with '[' or the end of the file.
			// Lines that start with ';' after trimming are skipped.
			while ( str_line != null ) { 
					if ( !( str_line.startsWith("[") ) ){
						// loop for searching through segment for timezone information
						str_line = str_line.trim();
						
						if ( str_line.startsWith(";") == false)
						{
							// The pattern is compared, ignoring case, with the trimmed line
							// starting at its seventh character. Lines too short for that region
							// simply do not match.
							if ( str_line.regionMatches( true, 6, _pattern, 0, _pattern.length () ) ) {
								// A line holding the display search string yields the key between
								// its first and last '%'. A line holding the index search string
								// yields the text after its last comma, so "...%TZ_A%" gives
								// "TZ_A" and "...,35" gives "35".
								if (str_line.indexOf(InputModConstants.TIMEZONE_DISPLAY_DESC_SRCH_STR) > 0 )
								{
									// search for % to get key value (ID) for search of w2k section.
									int iFirst = str_line.indexOf("%");
									if (str_line.startsWith(";") ==false && iFirst >= 0){
										int iLast = str_line.lastIndexOf("%");
										if (iLast > iFirst){
											// Take string between the two '%' symbols
											displayName = str_line.substring ( str_line.indexOf("%") + 1, iLast );
										}//end of second if
									}//end of first if
								}
								else if (str_line.indexOf(InputModConstants.TIMEZONE_INDEX_DESC_SRCH_STR) > 0 )
								{
									// get comma position, and get characters to the end of line
									int iComma = str_line.lastIndexOf(",");

									if (iComma > 0){
										timeIndex = str_line.substring( iComma + 1 );
									}// end of inner if
								} 
										
								// An entry is created only once both a key and an index have been
								// seen, in either order, and then both are cleared. A key with no
								// later index line is dropped when the section ends.
								if (displayName != null && timeIndex != null){
										TimeZoneParms tz = new TimeZoneParms();
										// Integer.valueOf throws NumberFormatException on
										// non-numeric text, such as a space after the comma. That
										// exception is not caught here, since only IOException is.
										tz.setIndex( Integer.valueOf( timeIndex ) );
										tz.setDescKey( displayName );
										
										list.add ( displayName );
										arrlTimeZone.add ( tz );
										displayName = null;
										timeIndex = null;
								}
							}
						}
					}
					else //exit if we got next section
						break;
				str_line = reader.readLine();
			}
			
			// The header line that ended the body loop is not examined again, because the loop
			// below reads a new line first. The w2k section is therefore found only when it is not
			// the section directly after the searched one.
			boolean bNext = false;
			// search for w2k
			while ( (str_line = reader.readLine()) != null ) {
				if ( !( str_line.startsWith(";") ) && str_line.startsWith( "[" ) ){
					String str_section_w2k = null;
					// The section name is the text between the first '[' and the last ']',
					// compared with the w2k name ignoring case.
					str_section_w2k = str_line.substring ( str_line.indexOf("[") + 1, str_line.lastIndexOf("]") );
					RdmDebug.debug( new StringBuffer( "After stripping the [] " ).append(str_section_w2k).toString() );
					if ( InputModConstants.W2K_SECTION_STRINGS.compareToIgnoreCase(
							str_section_w2k ) == 0 ){
						bNext = true;
						// search through the rest of w2k section. 
						int iCounter = arrlTimeZone.size() - list.size();
						// The counter starts at the first entry added by this call. With 3 entries
						// left by an earlier call and 2 keys found now, the size of 5 minus 2
						// gives 3.
						while ( (str_line = reader.readLine()) != null ) {
							if ( !( str_line.startsWith( "[" ) ) ){
								for (int i=0; i < list.size(); i++){
									timeZone = (String) list.get( i );
									// Each w2k line is checked for any collected key as a
									// substring. The first hit writes the trimmed text right of
									// '=' into the next entry in turn, so descriptions line up
									// with entries only when the w2k lines follow the same key
									// order. A line without '=' supplies the whole line.
									if ( str_line.indexOf( timeZone ) >= 0 ){
										// take whatever is right of '='
										int iTempPos = str_line.indexOf( "=" );
										timeZone = str_line.substring( iTempPos+1 ).trim();
										// store the description into the matching TimeZoneParms
										setRestOfTimeZone( arrlTimeZone, iCounter, timeZone);
										// More matching lines than collected keys push the counter
										// past the list end, and get in setRestOfTimeZone then
										// throws IndexOutOfBoundsException.
										iCounter++;
										break;
									}
								}
							}
							else
								break;
						}
					}
				}// end of not searching through TimeZones section
			// Stops scanning once the w2k section has been processed, so later sections are never
			// read.
			if ( bNext == true )
				break;
			}
			reader.close();
		} catch (IOException e) {
			RdmDebug.debug( "IOException occurred in getTimeZoneInfo" );
			if (TWGRas.isTraceRDM) RdmDebug.exit(
				"LNI_InputMod.getTimeZoneInfo(String, String, String), value returned = '-1'");
			return -1;
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			"LNI_InputMod.getTimeZoneInfo(String, String, String), value returned = '1'");
		return 1;
	}

	
	private static final void setRestOfTimeZone( 
				ArrayList _arrlTimeZone, 
				int _iSeq, String _sTimeZone
			)
	 //put the value inside of TimeZoneParms object, and store that objects
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry(
			new StringBuffer("LNI_InputMod.setRestOfTimeZone(ArrayList, int, String), arrlTimeZone = '").append(
				_arrlTimeZone
			).append("', iSeq = '").append(
				_iSeq
			).append("', sTimeZone = '").append(
				_sTimeZone
			).append('\'').toString());
			
		// Updates the existing entry at the given position in place, setting its description and a
		// display sequence equal to that position. Position 3, for example, gets display sequence
		// 3.
		TimeZoneParms tz = new TimeZoneParms();
		tz = (TimeZoneParms) _arrlTimeZone.get(_iSeq);
		tz.setDesc( _sTimeZone );
		tz.setDisplSeq(convertoInteger( _iSeq ));
		if (TWGRas.isTraceRDM) RdmDebug.exit(
			"LNI_InputMod.setRestOfTimeZone(ArrayList, int, String)");
	}

	/**
	 * Returns the shared static list itself, so callers see later additions, and any change they
	 * make reaches every instance.
	 */
	public ArrayList getTimeZoneData() {
		return arrlTimeZone;
	}

	/**
	 * Strip off the base path name from the full path Return relative path name.
	 *
	 * @param sBasePath Base path.
	 * @param sFullPath Full path.
	 * @return Relative path name.
	 */
	public static String stripRelativePath(String sBasePath, String sFullPath) {
		if ( sBasePath == null || sFullPath == null ) 
			return null;

		// Containment is tested ignoring case and anywhere in the full path, but the cut is always
		// made from the start.
		String sFullPathToLowerCase = sFullPath.toLowerCase();
		if ( sFullPathToLowerCase.indexOf(sBasePath.toLowerCase()) >= 0 ) {
			int iFullPathLength = sFullPathToLowerCase.length();
			// Example: base "C:\Src" (length 6) and full "c:\src\i386\setup.exe" give a start of 7
			// and return "i386\setup.exe". A full path no longer than the base plus separator
			// returns null.
			int iRelativeBegin  = sBasePath.length() + 1;
	
			if ( iRelativeBegin >= iFullPathLength ) 
				return null;
	
			// Return the relative path name
			return sFullPath.substring(iRelativeBegin, iFullPathLength);
		}

		return null;
	}
	
	/**
	 * The maps start empty, while the bundle and template manager stay null until setInit. Any
	 * query method called before setInit therefore hits a null template manager.
	 */
	private final void initFields( ) {
		this.hmIDToOSTypeStr = new HashMap();
		this.hmOSType 		= new HashMap();
		this.hmOSLang 		= new HashMap();
		this.hmImgType 		= new HashMap();
		this.hmIDToImgTypeStr = new HashMap();
		this.lni_RsrBundle 		= null;
		this.templateManager 	= null;
	}
	/**
	 * Only prepares empty fields, so setInit has to follow before any database method is used.
	 */
	public LNI_InputMod( ) {
		initFields( );
	}
}
